/*
 * Builds test files with dcmtk through DcmtkTestFiles: dump2dcm turns a text dump plus pixel bytes
 * into a file in a chosen syntax, and opjCompress makes JPEG 2000 codestreams. Each file goes
 * through FileDicomObjectProducer into a StreamDicomObjectProducerTest.RecordingConsumer. The
 * checks cover the recorded frames, the output transfer syntax, and the per-frame integrity flags
 * read by ImageIntegrityAccessorsTest.assertFlags. cut truncates a file in place to show how
 * frames of an incomplete file are flagged. Before any test, kdu_expand_path is pointed at
 * stubs/kdu_expand.
 */
package com.syrobex.viewer.dicomscp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syrobex.lib.dicomtools.DcmtkTestFiles;
import com.syrobex.viewer.dicomstorage.ImageIntegrityAccessorsTest;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Frames of files made by dcmtk read as the import reads them, through DicomFile and PixelFile's
 * default read handler, with a flag in the header for each frame's integrity.
 */
public class FileDicomObjectProducerTest {
    // 12 bits stored, signed, little endian words; frame 0 has bits above bit 11 set
    private static final byte[] SIGNED_12_BIT = {0, (byte) 0xF8, (byte) 0xFF, (byte) 0xF7, 5, 0, (byte) 0xFF, 0x0F,
            0, 0, 1, 0, (byte) 0xFE, 0x0F, 0, 1};
    /**
     * Four pixels interleaved as R, G, B; the expected result of the plane test and the first
     * frame compressed in jpeg2000File.
     */
    private static final byte[] RGB = {1, 11, 21, 2, 12, 22, 3, 13, 23, 4, 14, 24};

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @BeforeClass
    public static void useTheDecoderStandIn() {
        // Set once for the whole class, before any file is read.
        System.setProperty("kdu_expand_path", "stubs/kdu_expand");
    }

    /** Job: samples come sign-extended from bits stored, in the byte order of each native syntax. */
    @Test
    public void readsNativeFramesSignExtendedInEverySyntax() throws Exception {
        // Each pair is a dump2dcm syntax option and the output transfer syntax number the consumer
        // must receive for it.
        String[][] syntaxes = {{"+te", "8194"}, {"+tb", "8195"}, {"+ti", "8193"}};
        for (String[] syntax : syntaxes) {
            StreamDicomObjectProducerTest.RecordingConsumer consumer = read(signedFile(syntax[0]));
            assertEquals(Integer.parseInt(syntax[1]), consumer.mOutputTransferSyntax);
            // Trace of frame 0: bytes 0, F8 give word F800, whose low 12 bits 800 have bit 11 set,
            // so -2048; F7FF gives 7FF = 2047; 0005 gives 5; 0FFF gives -1. Bits above bit 11 are
            // dropped.
            assertArrayEquals(syntax[0], new short[] {-2048, 2047, 5, -1}, shorts(consumer, 0));
            // Frame 1 from words 0000, 0001, 0FFE (-2) and 0100 (256, bit 11 clear).
            assertArrayEquals(syntax[0], new short[] {0, 1, -2, 256}, shorts(consumer, 1));
            // Both frames are flagged whole; the cut test shows the second flag turning false.
            ImageIntegrityAccessorsTest.assertFlags(consumer.mHeader, 2, true, true);
        }
        // 7 bits stored in bytes: the sign is bit 6, bit 7 is masked out
        String dump = DcmtkTestFiles.imageDump(1, 0, 2, 2, 8, 7, 1, 1) + "(7fe0,0010) OB =pixels\n";
        byte[] samples = {0x46, 0x7E, (byte) 0x85, 0x3F};
        StreamDicomObjectProducerTest.RecordingConsumer consumer = read(DcmtkTestFiles.dump2dcm(mFolder.getRoot(),
                "signed7", dump, samples, "+te"));
        // Trace: 0x46 = 70 has bit 6 set, so 70 - 128 = -58; 0x7E = 126 gives -2; 0x85 loses bit 7
        // to become 5, sign clear; 0x3F stays 63.
        assertArrayEquals(new byte[] {-58, -2, 5, 63}, consumer.mFrames.get(0));
    }

    /** Colour planes are interleaved by pixel; 8-bit samples in a big endian OW come back in order. */
    @Test
    public void interleavesPlanesAndUnswapsBigEndianWords() throws Exception {
        // Colour by plane: red 1..4, green 11..14, blue 21..24; interleaving by pixel gives RGB.
        byte[] planes = {1, 2, 3, 4, 11, 12, 13, 14, 21, 22, 23, 24};
        String dump = DcmtkTestFiles.imageDump(3, 1, 2, 2, 8, 8, 0, 1);
        // The same planes in three encodings, all expected to give the same interleaved frame.
        for (String vrAndSyntax : new String[] {"OB +te", "OB +tb", "OW +tb"}) {
            String[] option = vrAndSyntax.split(" ");
            File file = DcmtkTestFiles.dump2dcm(mFolder.getRoot(), "rgb", dump + "(7fe0,0010) " + option[0] + " =pixels\n",
                    planes, option[1]);
            assertArrayEquals(vrAndSyntax, RGB, read(file).mFrames.get(0));
        }
    }

    /** Job: encapsulated JPEG 2000 frames are decoded to interleaved samples, output as explicit VR little endian. */
    @Test
    public void decodesJpeg2000Frames() throws Exception {
        StreamDicomObjectProducerTest.RecordingConsumer consumer = read(jpeg2000File());
        assertEquals(8194, consumer.mOutputTransferSyntax);
        assertArrayEquals(RGB, consumer.mFrames.get(0));
        // Every sample of RGB plus 100, as jpeg2000File makes the second codestream.
        byte[] second = {101, 111, 121, 102, 112, 122, 103, 113, 123, 104, 114, 124};
        assertArrayEquals(second, consumer.mFrames.get(1));
        ImageIntegrityAccessorsTest.assertFlags(consumer.mHeader, 2, true, true);
    }

    /** Job: a frame the file holds only part of is flagged, its missing samples zero, native or encapsulated. */
    @Test
    public void framesOfAFileCutShortAreFlagged() throws Exception {
        StreamDicomObjectProducerTest.RecordingConsumer consumer = read(cut(signedFile("+te"), 2));
        assertArrayEquals(new short[] {-2048, 2047, 5, -1}, shorts(consumer, 0));
        // Cutting 2 bytes removes only the last 16-bit sample of frame 1, which reads as 0 instead
        // of 256; frame 0 is untouched.
        assertArrayEquals(new short[] {0, 1, -2, 0}, shorts(consumer, 1));
        ImageIntegrityAccessorsTest.assertFlags(consumer.mHeader, 2, true, false);

        // 20 bytes take the 8-byte sequence delimitation item and the end of the second fragment,
        // so frame 1 is incomplete.
        consumer = read(cut(jpeg2000File(), 20));
        ImageIntegrityAccessorsTest.assertFlags(consumer.mHeader, 2, true, false);
        // the last fragment whole, its sequence delimiter missing
        consumer = read(cut(jpeg2000File(), 8));
        ImageIntegrityAccessorsTest.assertFlags(consumer.mHeader, 2, true, false);
    }

    private static StreamDicomObjectProducerTest.RecordingConsumer read(File file) throws Exception {
        StreamDicomObjectProducerTest.RecordingConsumer consumer = new StreamDicomObjectProducerTest.RecordingConsumer();
        new FileDicomObjectProducer(file).processDicomObject(consumer);
        return consumer;
    }

    /** The frame's samples in the byte order of the output transfer syntax. */
    private static short[] shorts(StreamDicomObjectProducerTest.RecordingConsumer consumer, int frame) {
        // 8195 is read big endian and every other syntax little endian, matching the byte orders
        // the signed test expects.
        ByteOrder order = consumer.mOutputTransferSyntax == 8195 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        ShortBuffer samples = ByteBuffer.wrap(consumer.mFrames.get(frame)).order(order).asShortBuffer();
        short[] result = new short[samples.remaining()];
        samples.get(result);
        return result;
    }

    private File signedFile(String syntax) throws Exception {
        String dump = DcmtkTestFiles.imageDump(1, 0, 2, 2, 16, 12, 1, 2) + "(7fe0,0010) OW =pixels\n";
        return DcmtkTestFiles.dump2dcm(mFolder.getRoot(), "signed", dump, SIGNED_12_BIT, syntax);
    }

    private File jpeg2000File() throws Exception {
        File dir = mFolder.getRoot();
        // Cloned so the +100 loop below leaves RGB unchanged for other tests.
        byte[] pixels = RGB.clone();
        // A binary PPM header: RGB, 2 by 2 pixels, maximum value 255.
        DcmtkTestFiles.opjCompress(dir, "f0.j2k", "P6\n2 2\n255\n", pixels);
        for (int i = 0; i < 12; i++) {
            pixels[i] += 100;
        }
        DcmtkTestFiles.opjCompress(dir, "f1.j2k", "P6\n2 2\n255\n", pixels);
        // Pixel sequence of an empty first item followed by one fragment per frame and a
        // delimiter; no pixel bytes are passed because the fragments name the codestream files.
        String dump = "(0002,0010) UI =JPEG2000LosslessOnly\n" + DcmtkTestFiles.imageDump(3, 0, 2, 2, 8, 8, 0, 2)
                + "(7fe0,0010) OB (PixelSequence #=3)\n(fffe,e000) pi (no value available)\n(fffe,e000) pi =f0.j2k\n"
                + "(fffe,e000) pi =f1.j2k\n(fffe,e0dd) na (SequenceDelimitationItem)\n";
        return DcmtkTestFiles.dump2dcm(dir, "j2k", dump, null);
    }

    private static File cut(File file, int bytes) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Shortens the file in place and returns the same File so calls can be nested.
            raf.setLength(raf.length() - bytes);
        }
        return file;
    }
}
