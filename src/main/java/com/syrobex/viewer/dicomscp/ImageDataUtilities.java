/*
 * Factory for ImageData: both methods wrap the given buffers in one private immutable holder, and
 * the compressed buffer is left null for plain frames.
 */
package com.syrobex.viewer.dicomscp;

import java.nio.ByteBuffer;

/**
 * Creates the ImageData the producers hand to their consumers.
 */
public class ImageDataUtilities {

    private ImageDataUtilities() {
    }

    public static ImageData createUncompressedImageData(ByteBuffer uncompressedData) {
        return new DefaultImageData(uncompressedData, null);
    }

    public static ImageData createCompressedImageData(ByteBuffer uncompressedData, ByteBuffer compressedData) {
        return new DefaultImageData(uncompressedData, compressedData);
    }

    private static class DefaultImageData implements ImageData {
        private final ByteBuffer mUncompressedData;
        private final ByteBuffer mCompressedData;

        /**
         * Stores the buffers by reference, with no copy and no change of position. A consumer
         * therefore sees the producer's own buffers and must not keep them past processNextImage.
         */
        private DefaultImageData(ByteBuffer uncompressedData, ByteBuffer compressedData) {
            mUncompressedData = uncompressedData;
            mCompressedData = compressedData;
        }

        @Override
        public ByteBuffer getUncompressedData() {
            return mUncompressedData;
        }

        @Override
        public ByteBuffer getCompressedData() {
            return mCompressedData;
        }
    }
}
