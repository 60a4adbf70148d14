/*
 * Defines the contract for turning one compressed frame into native samples, and the result object
 * that carries those samples back to the caller, as PixelFile uses them.
 */
package com.syrobex.lib.dicomtools;

import java.io.IOException;

/**
 * Decodes one frame of encapsulated pixel data to native samples: for more than one component the
 * samples are interleaved by pixel, and samples of more than 8 bits take two little endian bytes.
 */
public interface PixelDataDecoder {

    DecodingResult decode(byte[] compressedPixelData) throws IOException;

    /**
     * The decoded samples of one frame.
     */
    final class DecodingResult {
        private final byte[] mDecodedPixelData;

        private DecodingResult(byte[] decodedPixelData) {
            // The array is kept as given and the getter returns that same array, so a change made
            // by either side shows in both.
            mDecodedPixelData = decodedPixelData;
        }

        /**
         * A result holding the whole frame.
         */
        public static DecodingResult createIntegralResult(byte[] decodedPixelData) {
            return new DecodingResult(decodedPixelData);
        }

        public byte[] getDecodedPixelData() {
            return mDecodedPixelData;
        }
    }
}
