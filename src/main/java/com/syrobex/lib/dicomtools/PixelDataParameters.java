/*
 * Holds, unchanged and unchecked, the six facts that describe one frame of samples: pixel count,
 * components, bytes and stored bits per sample, sign and byte order. PixelFile builds one from the
 * header and another for each decoded frame.
 */
package com.syrobex.lib.dicomtools;

/**
 * The layout of one frame of native pixel data, as PixelDataSerializer converts it.
 */
public class PixelDataParameters {
    /**
     * A long, so the product with samples per pixel and bytes per sample is formed without int
     * overflow before PixelFile checks its size.
     */
    private final long mNumberOfPixels;
    private final int mSamplesPerPixel;
    private final int mBytesPerSample;
    private final int mBitsStored;
    private final boolean mSigned;
    private final boolean mLittleEndian;

    public PixelDataParameters(long numberOfPixels, int samplesPerPixel, int bytesPerSample, int bitsStored,
            boolean signed, boolean littleEndian) {
        mNumberOfPixels = numberOfPixels;
        mSamplesPerPixel = samplesPerPixel;
        mBytesPerSample = bytesPerSample;
        mBitsStored = bitsStored;
        mSigned = signed;
        mLittleEndian = littleEndian;
    }

    public long getNumberOfPixels() {
        return mNumberOfPixels;
    }

    public int getSamplesPerPixel() {
        return mSamplesPerPixel;
    }

    public int getBytesPerSample() {
        return mBytesPerSample;
    }

    public int getBitsStored() {
        return mBitsStored;
    }

    public boolean isSigned() {
        return mSigned;
    }

    public boolean isLittleEndian() {
        return mLittleEndian;
    }
}
