/*
 * Stand-in (not the real library): part of a small replacement for the Java binding of the
 * commercial JPEG 2000 codec that KduExpandJpeg2kDecoder is written against. It only reads the
 * codestream's SIZ marker segment (ISO/IEC 15444-1, annex A.5.1); it decodes nothing.
 */
package kdu_jni;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stands in for the binding's codestream: reads the SOC marker and the SIZ marker segment that
 * must follow it, and answers the component sizes and bit depths from it.
 */
public class Kdu_codestream {
    private static final int SOC = 0xFF4F;
    private static final int SIZ = 0xFF51;

    private int[][] mComponentSizes;
    private int[] mBitDepths;

    public void Create(Kdu_simple_file_source source) throws KduException {
        RandomAccessFile file = source.getFile();
        // Only SOC and SIZ are read, whereas Kakadu's create reads and checks the whole main
        // header.
        try {
            file.seek(0);
            if (file.readUnsignedShort() != SOC || file.readUnsignedShort() != SIZ) {
                throw new KduException("Not a JPEG 2000 codestream (no SOC and SIZ markers)");
            }
            file.readUnsignedShort(); // Lsiz
            file.readUnsignedShort(); // Rsiz
            long xSiz = file.readInt() & 0xFFFFFFFFL;
            long ySiz = file.readInt() & 0xFFFFFFFFL;
            long xOSiz = file.readInt() & 0xFFFFFFFFL;
            long yOSiz = file.readInt() & 0xFFFFFFFFL;
            file.skipBytes(16); // tile size and tile offset
            int components = file.readUnsignedShort();
            mComponentSizes = new int[components][];
            mBitDepths = new int[components];
            for (int c = 0; c < components; c++) {
                int sSiz = file.readUnsignedByte();
                int xRSiz = file.readUnsignedByte();
                int yRSiz = file.readUnsignedByte();
                if (xRSiz == 0 || yRSiz == 0) {
                    throw new KduException("Invalid SIZ component sub-sampling");
                }
                // Low 7 bits: precision minus one; the high bit marks signed samples.
                mBitDepths[c] = (sSiz & 0x7F) + 1;
                mComponentSizes[c] = new int[] {
                        (int) (ceilDiv(xSiz, xRSiz) - ceilDiv(xOSiz, xRSiz)),
                        (int) (ceilDiv(ySiz, yRSiz) - ceilDiv(yOSiz, yRSiz))};
            }
        } catch (IOException e) {
            throw new KduException("Cannot read the SIZ marker segment: " + e.getMessage());
        }
    }

    /**
     * Size of a component.
     */
    public void Get_dims(int comp, Kdu_dims dims) throws KduException {
        // A negative comp throws here, unlike Kakadu, whose get_dims reads a negative index as the
        // whole image region; only the size is filled, never the position.
        checkCreated();
        int[] size = mComponentSizes[checkComponent(comp)];
        dims.Access_size().set(size[0], size[1]);
    }

    public int Get_num_components() throws KduException {
        checkCreated();
        return mBitDepths.length;
    }

    public int Get_bit_depth(int comp) throws KduException {
        checkCreated();
        return mBitDepths[checkComponent(comp)];
    }

    public void Destroy() throws KduException {
        mComponentSizes = null;
        mBitDepths = null;
    }

    private void checkCreated() throws KduException {
        if (mBitDepths == null) {
            throw new KduException("Codestream not created");
        }
    }

    private int checkComponent(int comp) throws KduException {
        if (comp < 0 || comp >= mBitDepths.length) {
            throw new KduException("No component " + comp);
        }
        return comp;
    }

    private static long ceilDiv(long value, int divisor) {
        return (value + divisor - 1) / divisor;
    }
}
