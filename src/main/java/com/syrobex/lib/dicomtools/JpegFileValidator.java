/*
 * Checks whether JPEG data ends with the end-of-image marker by looking at its last three bytes,
 * so one trailing padding byte after the marker is still accepted. validateFile reads those bytes
 * from disk and validatePixelData takes them from an array; both pass them to validate.
 */
package com.syrobex.lib.dicomtools;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class JpegFileValidator {
    @VisibleForTesting
    static final byte[] EOI_MARKER = { (byte)0xFF, (byte)0xD9 };

    public static boolean validateFile(File file) {
        // A path that is not a regular file throws IllegalArgumentException, while read errors
        // return false.
        Preconditions.checkArgument(file.isFile());
        try {
            if (file.length() < 3) {
                return false;
            }
            return validate(readLastBytes(file, 3));
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean validatePixelData(byte[] pixelData) {
        if (pixelData.length < 3) {
            return false;
        }
        return validate(new byte[] { pixelData[pixelData.length - 3], pixelData[pixelData.length - 2], pixelData[pixelData.length - 1] });
    }

    @VisibleForTesting
    static boolean validate(byte[] bytes) {
        byte[] twoBytesBeforePadding = { bytes[0], bytes[1] };
        byte[] lastTwoBytes = { bytes[1], bytes[2] };

        // Example: a tail of FF D9 00 matches on the first pair and 12 FF D9 on the second. Input
        // must hold at least 3 bytes, which both callers check.
        return Arrays.equals(twoBytesBeforePadding, EOI_MARKER) || Arrays.equals(lastTwoBytes, EOI_MARKER);
    }

    private static byte[] readLastBytes(File file, int numberOfBytesToRead)
            throws FileNotFoundException, IOException {
        byte[] b = new byte[numberOfBytesToRead];

        try(RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // Callers ensure the file has at least 3 bytes, so the seek position is never
            // negative.
            raf.seek(file.length() - numberOfBytesToRead);
            raf.readFully(b);
            return b;
        }
    }
}
