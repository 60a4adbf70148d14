/*
 * One frame as handed from a producer to a consumer, carrying the decoded samples and, for
 * encapsulated input, the original encoded bytes.
 */
package com.syrobex.viewer.dicomscp;

import java.nio.ByteBuffer;

/**
 * One frame: its samples (from position to limit, in the buffer's byte order) and, for an
 * encapsulated frame, its encoded bytes as received (item headers included).
 */
public interface ImageData {

    ByteBuffer getUncompressedData();

    /**
     * Null for a frame that was not encapsulated.
     */
    ByteBuffer getCompressedData();
}
