/*
 * Checks EncapsulatedImageStreamReader on files from dcmtk's dcmcjpeg and on a hand-built file.
 * readFrames reads the header with DicomReader up to the pixel data value. It then hands the same
 * stream to the frame reader through a small adapter and collects each frame's compressed bytes.
 * JPEG frames are checked against the fragments that dcmdump extracts, and the hand-built file's
 * frames against the fragments they were made from.
 */
package com.syrobex.lib.dicomtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.archimed.dicom.DicomObject;
import com.archimed.dicom.DicomReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Frames of encapsulated pixel data read from the pixel data value of a file: files of dcmtk's
 * dcmcjpeg with and without a basic offset table (checked against the fragments dcmdump extracts),
 * and frames of several fragments that only the offset table delimits.
 */
public class EncapsulatedImageStreamReaderTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void readsEachFrameWithAndWithoutOffsetTable() throws Exception {
        // Three 8-bit 64 x 64 frames of 4096 bytes each need 12288 bytes; the fixed seed 3 makes
        // the noise the same on every run.
        DicomObject image = image(3);
        byte[] pixels = new byte[64 * 64 * 3];
        new Random(3).nextBytes(pixels);
        image.setTag(0x7FE0, 0x0010, "OB", pixels);
        // Written first in explicit VR little endian, so that dcmcjpeg has native pixel data to
        // compress.
        File multiFrame = write(image, "1.2.840.10008.1.2.1", "native3.dcm");

        // with an offset table, one fragment per frame
        checkJpegFrames(dcmcjpeg(multiFrame), 3);
        // empty offset table
        checkJpegFrames(dcmcjpeg(multiFrame, "-ot"), 3);

        image = image(1);
        // A one-frame image takes the first 4096 bytes of the same noise.
        image.setTag(0x7FE0, 0x0010, "OB", Arrays.copyOf(pixels, 64 * 64));
        checkJpegFrames(dcmcjpeg(write(image, "1.2.840.10008.1.2.1", "native1.dcm"), "-ot"), 1);
    }

    @Test
    public void offsetTableJoinsFragmentsOfAFrame() throws Exception {
        // frame 0 in three fragments, frame 1 and the last frame in two
        byte[][] fragments = { null, bytes(10, 1), bytes(6, 2), bytes(4, 3), bytes(4, 4), bytes(8, 5),
                bytes(12, 6), bytes(2, 7) };
        // Offsets count from the first fragment's item, and every item adds an 8-byte header.
        // Frame 0 is (8+10)+(8+6)+(8+4) = 44 bytes, frame 1 adds (8+4)+(8+8) = 28, so frame 2
        // starts at 72.
        fragments[0] = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0).putInt(18 + 14 + 12).putInt(18 + 14 + 12 + 12 + 16).array();
        DicomObject image = image(3);
        image.set(1184, fragments);
        // The fragments are written under a JPEG 2000 transfer syntax; nothing decodes them, so
        // their contents can be plain filler.
        File file = write(image, "1.2.840.10008.1.2.4.90", "fragments.dcm");

        List<byte[]> frames = readFrames(file, 3, 0);
        assertArrayEquals(concat(fragments[1], fragments[2], fragments[3]), frames.get(0));
        assertArrayEquals(concat(fragments[4], fragments[5]), frames.get(1));
        assertArrayEquals(concat(fragments[6], fragments[7]), frames.get(2));

        // straight to the last frame through the offset table
        List<byte[]> fromLastFrame = readFrames(file, 3, 2);
        // Starting at frame 2 yields just that frame and then the end.
        assertEquals(1, fromLastFrame.size());
        assertArrayEquals(concat(fragments[6], fragments[7]), fromLastFrame.get(0));
    }

    private void checkJpegFrames(File jpeg, int frameCount) throws Exception {
        List<byte[]> frames = readFrames(jpeg, frameCount, 0);
        assertEquals(frameCount, frames.size());
        for (byte[] frame : frames) {
            // each frame is one whole JPEG stream: SOI first, EOI last (before an even-length pad byte)
            assertEquals(0xFFD8, ((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF));
            // A zero last byte is taken as the pad byte, so the EOI marker is looked for before
            // it.
            int end = frame[frame.length - 1] == 0 ? frame.length - 1 : frame.length;
            assertEquals(0xFFD9, ((frame[end - 2] & 0xFF) << 8) | (frame[end - 1] & 0xFF));
        }
        // The frames joined must equal the fragments after the offset table, so each dcmcjpeg
        // frame must come out as exactly its fragment bytes.
        assertArrayEquals(DcmtkTestFiles.pixelData(jpeg, mTemp.getRoot()), concat(frames.toArray(new byte[0][])));
    }

    /** Reads the header up to the pixel data value, then the frames from the first wanted one on. */
    private static List<byte[]> readFrames(File file, int frameCount, int firstFrame) throws Exception {
        List<byte[]> frames = new ArrayList<byte[]>();
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            DicomReader reader = new DicomReader();
            DicomObject header = reader.read(in, false);
            // Index 464 holds the frame count that image() set, read back as a string.
            assertEquals(String.valueOf(frameCount), header.getS(464));
            // -1 is the undefined length of encapsulated pixel data; the reader leaves the stream
            // at the start of the value.
            assertEquals(-1, reader.getPixelDataLength());
            // The frame reader takes over the same stream, right after the header that DicomReader
            // consumed.
            EncapsulatedImageStreamReader frameReader = new EncapsulatedImageStreamReader(dataReader(in), frameCount);
            if (firstFrame > 0) {
                // setPositionOnFrame must report true, so the jump is made and the loop starts at
                // that frame.
                assertTrue(frameReader.setPositionOnFrame(firstFrame));
            }
            EncapsulatedImageStreamReader.EncapsulatedFrameData frame;
            while ((frame = frameReader.readNextFrame()) != null) {
                frames.add(frame.getCompressedData());
            }
            // the value was read up to and with its sequence delimitation item
            assertEquals(-1, in.read());
        }
        return frames;
    }

    private static EncapsulatedImageStreamReader.EncapsulatedImageDataReader dataReader(final InputStream in) {
        // Adapts the InputStream to the reader's interface. readNBytes fills the buffer from
        // position to limit, stopping early only at end of stream, and returns the count without
        // moving the buffer's position. It uses array() with position as the index, so the buffer
        // must be array-backed with an array offset of 0.
        return new EncapsulatedImageStreamReader.EncapsulatedImageDataReader() {
            @Override
            public int readNextBytes(ByteBuffer buffer) throws IOException {
                return in.readNBytes(buffer.array(), buffer.position(), buffer.remaining());
            }

            @Override
            public int skipBytes(int count) throws IOException {
                // skipNBytes throws EOFException when fewer bytes remain, so returning count is
                // exact.
                in.skipNBytes(count);
                return count;
            }
        };
    }

    private File dcmcjpeg(File in, String... options) throws Exception {
        // The name counts the entries in the temporary folder, and each call adds its output file
        // there, so no two calls get the same name.
        File out = new File(mTemp.getRoot(), "jpeg" + mTemp.getRoot().list().length + ".dcm");
        List<String> command = new ArrayList<String>(Arrays.asList("dcmcjpeg"));
        command.addAll(Arrays.asList(options));
        command.add(in.getPath());
        command.add(out.getPath());
        DcmtkTestFiles.run(null, command.toArray(new String[0]));
        return out;
    }

    /** The header of an 8-bit 64 x 64 monochrome image. */
    private static DicomObject image(int frameCount) throws Exception {
        DicomObject dataSet = new DicomObject();
        dataSet.set(62, "1.2.840.10008.5.1.4.1.1.7");
        // The SOP instance UID ends in the frame count, so the one-frame and three-frame images
        // differ.
        dataSet.set(63, "1.2.826.0.1.3680043.2.1143.8." + frameCount);
        dataSet.set(461, 1);
        dataSet.set(462, "MONOCHROME2");
        dataSet.set(464, frameCount);
        dataSet.set(466, 64);
        dataSet.set(467, 64);
        dataSet.set(475, 8);
        dataSet.set(476, 8);
        dataSet.setTag(0x0028, 0x0102, "US", 7);
        dataSet.set(478, 0);
        return dataSet;
    }

    private File write(DicomObject dataSet, String transferSyntaxUid, String name) throws Exception {
        // The file meta information records the transfer syntax, and write uses the syntax read
        // back from it, so the two always match.
        FileMetaInformation.setFileMetaInformation(dataSet, transferSyntaxUid, "1.2.826.0.1.3680043.2.1143.99");
        File file = new File(mTemp.getRoot(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            dataSet.write(out, FileMetaInformation.getTransferSyntax(dataSet), true);
        }
        return file;
    }

    private static byte[] bytes(int length, int value) {
        // Each fragment is filled with its own value, so a fragment joined to the wrong frame
        // shows up in the comparison.
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part);
        }
        return all.toByteArray();
    }
}
