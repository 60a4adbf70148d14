package com.syrobex.lib.dicomtools;

import DataStructures.Arrays;

import com.google.common.base.Preconditions;
import com.syrobex.lib.imaging.SampleSink;

/**
 * Converts between 16-bit sample arrays and DICOM pixel bytes of one or two bytes per sample, and
 * regroups interleaved samples into planes. All settings are fixed at construction.
 */
public class PixelDataSerializer {
    private static final int BYTE_MASK = 0xff;
    private static final int SHORT_MASK = 0xffff;
    private static final int BYTE_SHIFT = 8;
    private final PixelDataParameters mPixelDataParameters;
    private final boolean mSwapPixels;
    private final boolean mPixelMaskingEnabled;

    /**
     * @param aSwapPixels swap pairs of samples during read.
     */
    public PixelDataSerializer(final PixelDataParameters aPixelDataParameters, final boolean aSwapPixels,
            final boolean aPixelMaskingEnabled) {
        mPixelDataParameters = aPixelDataParameters;
        mSwapPixels = aSwapPixels;
        mPixelMaskingEnabled = aPixelMaskingEnabled;
    }

    /**
     * Serialize source pixels to the target byte array, using the format specified at construction time.
     * <p>
     * Do not create this object with swapPixels=true, as this method does not swap the pixels in the source array.
     * 
     * @param aSource source pixels
     * @param aTarget target byte array
     * @param aLength number of source samples to serialize; must be an even number if swapPixels was specified at
     *        construction time.
     * @param aPixelMin zero point of the source samples; this will be subtracted from all the input source values as
     *        they are being serialized.
     * @return index into the target byte array immediately after the last byte written
     */
    public int serializePixels(final short[] aSource, final byte[] aTarget, final int aLength,
            final int aPixelMin) {
        int max;
        int min;
        int targetIndex = 0;

        // Clamp bounds follow the output width and signedness. Two bytes give -32768..32767 or
        // 0..65535; one byte gives -128..127 or 0..255.
        if (mPixelDataParameters.getBytesPerSample() > 1) {
            if (mPixelDataParameters.isSigned()) {
                min = Short.MIN_VALUE;
                max = Short.MAX_VALUE;
            } else {
                min = 0;
                max = SHORT_MASK;
            }
        } else {
            if (mPixelDataParameters.isSigned()) {
                min = Byte.MIN_VALUE;
                max = Byte.MAX_VALUE;
            } else {
                min = 0;
                max = BYTE_MASK;
            }
        }

        for (int i = 0; i < aLength; ++i) {
            // The source short is read as unsigned, so -1 enters as 65535 before aPixelMin is
            // subtracted. With one-byte unsigned output and aPixelMin 24, a sample of 1000 gives
            // 976, which is then clamped to 255.
            int pixelValue = (aSource[i] & SHORT_MASK) - aPixelMin;

            if (pixelValue > max) {
                pixelValue = max;
            } else if (pixelValue < min) {
                pixelValue = min;
            }

            // Little endian writes the low byte first. One-byte output writes only the low byte,
            // and the clamp above makes the value fit.
            if (mPixelDataParameters.isLittleEndian()) {
                aTarget[targetIndex++] = (byte)(pixelValue & BYTE_MASK);
                if (mPixelDataParameters.getBytesPerSample() > 1) {
                    aTarget[targetIndex++] = (byte)((pixelValue >> BYTE_SHIFT) & BYTE_MASK);
                }
            } else {
                if (mPixelDataParameters.getBytesPerSample() > 1) {
                    aTarget[targetIndex++] = (byte)((pixelValue >> BYTE_SHIFT) & BYTE_MASK);
                }
                aTarget[targetIndex++] = (byte)(pixelValue & BYTE_MASK);
            }
        }
        // This equals aLength for one-byte output and 2 * aLength otherwise; aTarget must hold
        // that many bytes.
        return targetIndex;
    }

    /**
     * Deserialize bytes from source, by constructing shorts or bytes (depending on bytesPerSample) according to
     * littleEndian, and add pixelMin for each short to produce the stored pixel value. Implementation limits it to
     * 16-bit over all.
     * 
     * @param aSource source byte array, size must be at least bytesPerSample*aNumberOfSamples
     * @param aTarget target array of pixels, size must be at least aNumberOfSamples
     * @param aNumberOfSamples number of samples to read from aSource
     * @param aPixelMin smallest signed or unsigned pixel value, added to each stored pixel value to convert it to actual
     *        pixel value.
     */
    public void deserializePixels(final byte[] aSource, final short[] aTarget, final int aNumberOfSamples,
            final int aPixelMin) {

        // The handler is built on each call from the current parameters. NULL_INSTANCE leaves
        // samples unchanged.
        final ComponentMaskingHandler componentMaskingHandler = mPixelMaskingEnabled ? createComponentMaskingHandler()
                : ComponentMaskingHandler.NULL_INSTANCE;

        copyByteSourceToShortTarget(aSource, aTarget, aNumberOfSamples, aPixelMin,
                mPixelDataParameters.getBytesPerSample(), mPixelDataParameters.isLittleEndian(),
                mPixelDataParameters.isSigned(), componentMaskingHandler);

        // swap the pixel values if we are told to do so
        if (mSwapPixels) {
            // Pairs (0,1), (2,3) and so on are exchanged after masking and after aPixelMin is
            // added. An odd count is rejected only when assertions are enabled.
            assert aNumberOfSamples % 2 == 0 : "number of samples to copy must be an even number";
            for (int i = 0; i < aNumberOfSamples; i += 2) {
                // swap aTarget[i] and aTarget[i+1]
                final short temp = aTarget[i];
                aTarget[i] = aTarget[i + 1];
                aTarget[i + 1] = temp;
            }
        }
    }

    /**
     * Per-sample hook applied to the assembled raw value, before aPixelMin is added.
     */
    public static interface ComponentMaskingHandler {
        public static final ComponentMaskingHandler NULL_INSTANCE = new ComponentMaskingHandler() {
            @Override
            public short processComponent(final short aSample) {
                return aSample;
            }
        };

        short processComponent(short aSample);
    }

    @SuppressWarnings("PMD.UselessOverridingMethod")
    private ComponentMaskingHandler createComponentMaskingHandler() {
        // Take two-byte signed data with 12 bits stored: bitShift is 4. Raw 0x0FFF shifts to
        // 0xFFF0, which is -16 as a short, and shifts back to -1. The inner cast to short moves
        // bit 15 into the sign before the arithmetic right shift.
        if (mPixelDataParameters.isSigned()) {
            // mask out the bits above the sign bit up through the 16-bit short, and sign extend the result
            final int bitShift = (Short.SIZE - mPixelDataParameters.getBitsStored());
            return new ComponentMaskingHandler() {
                @Override
                public short processComponent(final short aSample) {
                    return (short)((short)(aSample << bitShift) >> bitShift);
                }
            };
        } 
        // mask out any bits above bits stored
        final int bitMask = (1 << mPixelDataParameters.getBitsStored()) - 1;
        // With 12 bits stored the mask is 0x0FFF, so 0xF123 becomes 0x0123.
        return new ComponentMaskingHandler() {
            @Override
            public short processComponent(final short aSample) {
                return (short)(aSample & bitMask);
            }
        };
    }

    /**
     * Deserialize bytes from source, by constructing shorts or bytes (depending on bytesPerSample) according to
     * littleEndian, and add pixelMin for each short to produce the stored pixel value. Implementation limits it to
     * 16-bit over all.
     * 
     * @param aSource source byte array, size must be at least bytesPerSample*aNumberOfSamples
     * @param aTarget target array of pixels, size must be at least aNumberOfSamples
     * @param aNumberOfSamples number of samples to read from aSource
     * @param aPixelMin smallest signed or unsigned pixel value, added to each stored pixel value to convert it to actual
     *        pixel value.
     */
    public static void copyByteSourceToShortTarget(final byte[] aSource, final short[] aTarget,
            final int aNumberOfSamples, final int aPixelMin, final int aBytesPerSample,
            final boolean aLittleEndian, final boolean aSigned) {
        // Same conversion with masking turned off.
        copyByteSourceToShortTarget(aSource, aTarget, aNumberOfSamples, aPixelMin, aBytesPerSample, aLittleEndian,
                aSigned, ComponentMaskingHandler.NULL_INSTANCE);
    }


    @SuppressWarnings(value = "PMD.UseVarargs")
    private static void copyByteSourceToShortTarget(final byte[] aSource, final short[] aTarget,
            final int aNumberOfSamples, final int aPixelMin, final int aBytesPerSample,
            final boolean aLittleEndian, final boolean aSigned, final ComponentMaskingHandler aComponentMaskingHandler) { 
        // Only one- or two-byte samples are accepted. For example, 100 two-byte samples need at
        // least 200 source bytes; a shorter array throws IllegalStateException before anything is
        // written.
        Preconditions.checkArgument(aBytesPerSample == 1 || aBytesPerSample == 2);
        Preconditions.checkState(aSource.length >= aNumberOfSamples * aBytesPerSample);

        int sourceIndex = 0;
        for (int i = 0; i < aNumberOfSamples; ++i) {
            int pixel;
            if (aBytesPerSample == 1) {
                if (aSigned) {
                    // A signed byte widens with its sign, so 0xFF gives -1; the unsigned path
                    // masks it to 255.
                    pixel = aSource[sourceIndex++];
                } else {
                    pixel = aSource[sourceIndex++] & BYTE_MASK;
                }
            } else {
                pixel = 0;
                byte highByte = 0;
                int lowByte;
                if (aLittleEndian) {
                    lowByte = aSource[sourceIndex++] & BYTE_MASK;
                    // The high byte stays a signed byte so that shifting it sign-extends. The low
                    // byte is masked so its sign bits do not overwrite the high byte. Little
                    // endian bytes 0x34, 0x12 give 0x1234. Bytes 0xFF, 0xFF give -1, whose 16 bits
                    // match unsigned 65535, so aSigned only matters for one-byte data.
                    highByte = aSource[sourceIndex++];
                } else {
                    highByte = aSource[sourceIndex++];
                    lowByte = aSource[sourceIndex++] & BYTE_MASK;
                }
                pixel = (highByte << BYTE_SHIFT) | lowByte;
            }

            aTarget[i] = (short)pixel;
            aTarget[i] = aComponentMaskingHandler.processComponent(aTarget[i]);

            // Compound assignment narrows to short without a check, so 32767 plus an aPixelMin of
            // 1 wraps to -32768.
            aTarget[i] += aPixelMin;
        }
    }

    /**
     * Rearrange pixels from their order in a DICOM source buffer to a set of planes, which are written to the target
     * sample sink.
     */
    public void rearrangePlanes(final short[] aSource, final SampleSink aTarget) {
        // The source must hold exactly samplesPerPixel samples for every pixel.
        if (aSource.length != mPixelDataParameters.getNumberOfPixels()
                * mPixelDataParameters.getSamplesPerPixel()) {
            throw new IllegalArgumentException("Expected source array of length "
                    + mPixelDataParameters.getNumberOfPixels()
                    * mPixelDataParameters.getSamplesPerPixel()
                    + ", but source length is "
                    + aSource.length);
        }

        // The pixel count is cast to int below and used as an array offset, so it must stay under
        // Integer.MAX_VALUE.
        if (mPixelDataParameters.getNumberOfPixels() >= Integer.MAX_VALUE) {
            throw new IllegalStateException("Image has " + mPixelDataParameters.getNumberOfPixels()
                    + " pixels, but I can handle only " + Integer.MAX_VALUE);
        }

        final int numPixels = (int)mPixelDataParameters.getNumberOfPixels();
        // The result is built in a separate buffer, which leaves aSource unchanged, and is handed
        // to the sink in one call.
        final short[] temp = new short[aSource.length];

        for (int i = 0; i < mPixelDataParameters.getSamplesPerPixel(); ++i) {
            Arrays.copyTuples(aSource, i * numPixels, 1, temp, i, mPixelDataParameters
                    .getSamplesPerPixel(), numPixels, 1);
        }

        aTarget.putSamples(temp, 0, temp.length);
    }

    boolean isSwapPixels() {
        return mSwapPixels;
    }
    
    public boolean isPixelMaskingEnabled() {
        return mPixelMaskingEnabled;
    }
}
