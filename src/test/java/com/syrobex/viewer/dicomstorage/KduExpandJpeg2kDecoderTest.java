/*
 * Runs the kdu_expand-based decoder end to end: a PNM image is compressed with opj_compress, the
 * codestream is given to the decoder returned for 8196, and the decoded bytes are compared. The
 * tool's location comes from the kdu_expand_path system property. Each test sets it, and the
 * @After method clears it so it does not leak into later tests. A direct call covers
 * readComponentData's interleaving.
 */
package com.syrobex.viewer.dicomstorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrobex.lib.dicomtools.DcmtkTestFiles;
import com.syrobex.lib.dicomtools.PixelDataDecoding;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Decodes codestreams made by opj_compress through the kdu_expand stand-in (stubs/kdu_expand).
 */
public class KduExpandJpeg2kDecoderTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @After
    public void clearToolPath() {
        System.clearProperty("kdu_expand_path");
    }

    /** Job: colour comes back interleaved by pixel, 16-bit samples as little endian pairs. */
    @Test
    public void decodesToInterleavedLittleEndianSamples() throws Exception {
        System.setProperty("kdu_expand_path", "stubs/kdu_expand");
        byte[] rgb = {1, 2, 3, 4, 5, 6};
        // P6 with maxval 255 holds two RGB pixels, expected back byte for byte in r, g, b, r, g, b
        // order.
        assertArrayEquals(rgb, decode("P6\n2 1\n255\n", rgb));
        byte[] bigEndian16 = {0x12, 0x34, 0, (byte) 0xFF};
        // With maxval 65535, PNM stores each sample big endian, so 0x1234 and 0x00FF must come
        // back with their bytes swapped.
        assertArrayEquals(new byte[] {0x34, 0x12, (byte) 0xFF, 0}, decode("P5\n2 1\n65535\n", bigEndian16));
    }

    /** Two components and 16-bit colour are refused before the tool is launched (it is missing here). */
    @Test
    public void refusesUnsupportedCodestreamsBeforeLaunching() throws Exception {
        // The path names a file that does not exist, so any case that reaches the launch fails
        // with an IOException from process start. The first two cases must instead be refused with
        // their own messages before that.
        System.setProperty("kdu_expand_path", mFolder.getRoot() + "/missing");
        assertRefused("Unsupported number of components: 2",
                "P7\nWIDTH 2\nHEIGHT 1\nDEPTH 2\nMAXVAL 255\nTUPLTYPE GRAYSCALE_ALPHA\nENDHDR\n", new byte[4]);
        assertRefused("Unsupported bit depth for color image: 16", "P6\n1 1\n65535\n", new byte[6]);
        // A one-sample 8-bit image is accepted, which proves the path really reaches the launch:
        // the expected text is the start of the message Java's process start gives for a missing
        // program.
        assertRefused("Cannot run program", "P5\n1 1\n255\n", new byte[1]);
    }

    /** Each component file's samples land every third byte from the component's index, across chunks. */
    @Test
    public void interleavesComponentsAcrossChunks() {
        byte[] image = new byte[9];
        // With the arguments 2 and 2 and the samples 7, 8, 9, the expected image holds them at
        // bytes 2, 5 and 8, a stride of three.
        KduExpandJpeg2kDecoder.readComponentData(image, 2, 2, ByteBuffer.wrap(new byte[] {7, 8, 9}));
        assertArrayEquals(new byte[] {0, 0, 7, 0, 0, 8, 0, 0, 9}, image);
    }

    private byte[] decode(String pnmHeader, byte[] samples) throws Exception {
        byte[] codestream = DcmtkTestFiles.opjCompress(mFolder.getRoot(), "c.j2k", pnmHeader, samples);
        // Only the decoded pixel bytes are compared; the decoder comes from PixelDataDecoding for
        // 8196.
        return PixelDataDecoding.getPixelDataDecoder(8196).decode(codestream).getDecodedPixelData();
    }

    private void assertRefused(String message, String pnmHeader, byte[] samples) throws Exception {
        try {
            decode(pnmHeader, samples);
            // Reaching this line means decode accepted the codestream, and the expected message
            // becomes the failure text.
            fail(message);
        } catch (IOException e) {
            // Only the start of the message is compared, because a launch error goes on with the
            // path and the system's reason.
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }
}
