package com.syrobex.lib.dicomtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrobex.lib.dicomtools.metrics.PixelFileMetrics;
import com.syrobex.lib.imaging.SampleSink;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads frames of files made by dcmtk through DicomFile and PixelFile's default read handler.
 */
public class DicomFileTest {
    // 12 bits stored, signed, little endian words; frame 0 has bits above bit 11 set
    private static final byte[] SIGNED_12_BIT = {0, (byte) 0xF8, (byte) 0xFF, (byte) 0xF7, 5, 0, (byte) 0xFF, 0x0F,
            0, 0, 1, 0, (byte) 0xFE, 0x0F, 0, 1};
    private static final int[] RGB = {1, 11, 21, 2, 12, 22, 3, 13, 23, 4, 14, 24};

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private boolean mWhole;

    @BeforeClass
    public static void useTheDecoderStandIn() {
        System.setProperty("kdu_expand_path", "stubs/kdu_expand");
    }

    /** Job: samples come sign-extended from bits stored, shifted, in each native syntax and any frame order. */
    @Test
    public void readsNativeFramesShiftedInEverySyntax() throws Exception {
        String[][] syntaxes = {{"+te", "8194"}, {"+tb", "8195"}, {"+ti", "8193"}};
        for (String[] syntax : syntaxes) {
            DicomFile file = new DicomFile(signedFile(syntax[0]));
            file.readHeader();
            assertEquals(Integer.parseInt(syntax[1]), file.getOutputTransferSyntaxCode());
            assertArrayEquals(syntax[0], new int[] {32768, 32769, 32766, 33024}, read(file, 1, 4, 32768));
            assertArrayEquals(syntax[0], new int[] {30720, 34815, 32773, 32767}, read(file, 0, 4, 32768));
            assertTrue(mWhole);
            file.close();
        }
    }

    /** Colour planes are interleaved by pixel; 8-bit samples in a big endian OW come back in order. */
    @Test
    public void interleavesPlanesAndUnswapsBigEndianWords() throws Exception {
        byte[] planes = {1, 2, 3, 4, 11, 12, 13, 14, 21, 22, 23, 24};
        String dump = DcmtkTestFiles.imageDump(3, 1, 2, 2, 8, 8, 0, 1);
        for (String vrAndSyntax : new String[] {"OB +te", "OB +tb", "OW +tb"}) {
            String[] option = vrAndSyntax.split(" ");
            DicomFile file = new DicomFile(DcmtkTestFiles.dump2dcm(mFolder.getRoot(), "rgb", dump
                    + "(7fe0,0010) " + option[0] + " =pixels\n", planes, option[1]));
            file.readHeader();
            assertArrayEquals(vrAndSyntax, RGB, read(file, 0, 12, 0));
            file.close();
        }
    }

    /** Job: encapsulated JPEG 2000 frames are decoded to interleaved samples, output as explicit VR little endian. */
    @Test
    public void decodesJpeg2000Frames() throws Exception {
        DicomFile file = new DicomFile(jpeg2000File());
        file.readHeader();
        assertEquals(8196, file.getTransferSyntaxCode());
        assertEquals(8194, file.getOutputTransferSyntaxCode());
        int[] second = {101, 111, 121, 102, 112, 122, 103, 113, 123, 104, 114, 124};
        assertArrayEquals(second, read(file, 1, 12, 0));
        assertArrayEquals(RGB, read(file, 0, 12, 0));
        assertTrue(mWhole);
        file.close();
    }

    /** Job: a frame the file holds only part of is not whole, native or encapsulated. */
    @Test
    public void fileCutShortReadsAsNotWhole() throws Exception {
        DicomFile file = new DicomFile(cut(signedFile("+te"), 2));
        file.readHeader();
        read(file, 0, 4, 32768);
        assertTrue(mWhole);
        assertArrayEquals(new int[] {32768, 32769, 32766, 32768}, read(file, 1, 4, 32768));
        assertFalse(mWhole);
        file.close();

        file = new DicomFile(cut(jpeg2000File(), 20));
        file.readHeader();
        read(file, 0, 12, 0);
        assertTrue(mWhole);
        read(file, 1, 12, 0);
        assertFalse(mWhole);
        file.close();
    }

    private File signedFile(String syntax) throws Exception {
        String dump = DcmtkTestFiles.imageDump(1, 0, 2, 2, 16, 12, 1, 2) + "(7fe0,0010) OW =pixels\n";
        return DcmtkTestFiles.dump2dcm(mFolder.getRoot(), "signed", dump, SIGNED_12_BIT, syntax);
    }

    private File jpeg2000File() throws Exception {
        File dir = mFolder.getRoot();
        byte[] pixels = new byte[12];
        for (int i = 0; i < 12; i++) {
            pixels[i] = (byte) RGB[i];
        }
        DcmtkTestFiles.opjCompress(dir, "f0.j2k", "P6\n2 2\n255\n", pixels);
        for (int i = 0; i < 12; i++) {
            pixels[i] += 100;
        }
        DcmtkTestFiles.opjCompress(dir, "f1.j2k", "P6\n2 2\n255\n", pixels);
        String dump = "(0002,0010) UI =JPEG2000LosslessOnly\n" + DcmtkTestFiles.imageDump(3, 0, 2, 2, 8, 8, 0, 2)
                + "(7fe0,0010) OB (PixelSequence #=3)\n(fffe,e000) pi (no value available)\n(fffe,e000) pi =f0.j2k\n"
                + "(fffe,e000) pi =f1.j2k\n(fffe,e0dd) na (SequenceDelimitationItem)\n";
        return DcmtkTestFiles.dump2dcm(dir, "j2k", dump, null);
    }

    private static File cut(File file, int bytes) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(raf.length() - bytes);
        }
        return file;
    }

    private int[] read(DicomFile file, int frame, int numSamples, int shift) throws Exception {
        final int[] samples = new int[numSamples];
        PixelFile pixelFile = file.getPixelFile();
        mWhole = pixelFile.readImage(frame, pixelFile.createDefaultReadHandler(new SampleSink() {
            @Override
            public int numSamples() {
                return samples.length;
            }

            @Override
            public void putSamples(short[] values, int offset, int count) {
                for (int i = 0; i < count; i++) {
                    samples[offset + i] = values[i] & 0xFFFF;
                }
            }
        }), shift, PixelFileMetrics.NULL_METRICS);
        return samples;
    }
}
