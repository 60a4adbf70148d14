/*
 * Holds an image's sample layout as given at construction, unchecked and unchanging.
 */
package com.syrobex.lib.imaging;

/**
 * The sample layout of an image: size, samples per pixel and bits per sample. (Only the members
 * the project reads have getters.)
 */
public class ImageSampleModel {
    private final int mWidth;
    private final int mHeight;
    private final int mSamplesPerPixel;
    private final int mBitDepth;

    public ImageSampleModel(int width, int height, int samplesPerPixel, int bitDepth) {
        mWidth = width;
        mHeight = height;
        mSamplesPerPixel = samplesPerPixel;
        mBitDepth = bitDepth;
    }

    public int getImageSamplesPerPixel() {
        return mSamplesPerPixel;
    }

    /**
     * Bits per sample as passed in; nothing ties it to samples per pixel.
     */
    public int getImageBitDepth() {
        return mBitDepth;
    }
}
