package com.syrobex.lib.imaging;

/**
 * Receives an image's samples, 16 bits each, in the order the image's samples are counted.
 */
public interface SampleSink {
    /**
     * @return the number of samples the sink takes
     */
    int numSamples();

    /**
     * Takes count samples from the array, starting at its index 0, for the sink's samples from
     * offset on.
     */
    void putSamples(short[] samples, int offset, int count);
}
