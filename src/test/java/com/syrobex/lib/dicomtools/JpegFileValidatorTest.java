/*
 * Checks that JpegFileValidator accepts data only when it starts with the start-of-image pair 0xFF
 * 0xD8 and ends with the end-of-image pair 0xFF 0xD9, whether the data comes from a file or a byte
 * array.
 */
package com.syrobex.lib.dicomtools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JpegFileValidatorTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void aCompleteJpegEndsWithTheEndOfImageMarker() throws Exception {
        assertTrue(JpegFileValidator.validateFile(write(0xFF, 0xD8, 0x00, 0xFF, 0xD9)));
        // One padding byte after the marker is allowed, as in DICOM's even-length values.
        assertTrue(JpegFileValidator.validatePixelData(bytes(0xFF, 0xD8, 0xFF, 0xD9, 0x00)));
        // A start marker alone is not enough; without 0xFF 0xD9 at the end, the data is rejected.
        assertFalse(JpegFileValidator.validateFile(write(0xFF, 0xD8, 0x00, 0x00, 0x00)));
        // An end marker without the leading 0xFF 0xD8 is rejected too, whether it is read from a
        // file or passed as pixel data.
        assertFalse(JpegFileValidator.validateFile(write(0xFF, 0xD9)));
        assertFalse(JpegFileValidator.validatePixelData(bytes(0xFF, 0xD9)));
    }

    /**
     * Writes the bytes to a new file in the temporary folder, which the rule deletes after the
     * test.
     */
    private File write(int... values) throws Exception {
        File file = mTemp.newFile();
        Files.write(file.toPath(), bytes(values));
        return file;
    }

    /**
     * Narrows each int to a byte, so values from 0x80 to 0xFF become negative bytes with the same
     * bit pattern. This lets the markers be written as unsigned hex.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }
}
