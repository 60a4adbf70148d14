/*
 * Holds up to four spare heap buffers: getBuffer hands out the best-fitting one or allocates a new
 * one, and recycleBuffer takes buffers back. Both methods lock the pool.
 */
package com.syrobex.viewer.dicomscp;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a few array-backed buffers for reuse, so that frames of the same size do not allocate a
 * new buffer each.
 */
public class ByteBufferPool {

    private static final int MAX_POOLED_BUFFERS = 4;

    private final List<ByteBuffer> mFreeBuffers = new ArrayList<ByteBuffer>();

    /**
     * A cleared, array-backed buffer of at least the given capacity.
     */
    public synchronized ByteBuffer getBuffer(int minimumCapacity) {
        // Buffers are compared by index: ByteBuffer.equals compares contents.
        int best = -1;
        for (int i = 0; i < mFreeBuffers.size(); i++) {
            int capacity = mFreeBuffers.get(i).capacity();
            // Best fit, the smallest buffer that is large enough. Example: free capacities 100,
            // 500 and 200 with a minimum of 150 pick the 200.
            if (capacity >= minimumCapacity && (best < 0 || capacity < mFreeBuffers.get(best).capacity())) {
                best = i;
            }
        }
        if (best < 0) {
            // Nothing fits: a new heap buffer of exactly the requested capacity.
            return ByteBuffer.allocate(minimumCapacity);
        }
        ByteBuffer buffer = mFreeBuffers.remove(best);
        // Position 0 and limit at the full capacity, which may exceed the minimum asked for.
        buffer.clear();
        return buffer;
    }

    /**
     * Gives the buffer back; the smallest one is dropped when the pool is full.
     */
    public synchronized void recycleBuffer(ByteBuffer buffer) {
        // Direct buffers are not kept, so every pooled buffer is array-backed.
        if (buffer == null || !buffer.hasArray()) {
            return;
        }
        mFreeBuffers.add(buffer);
        // Over the limit the smallest buffer goes, possibly the one just added: with 10, 20, 30
        // and 40 kept, recycling a 5 drops the 5.
        if (mFreeBuffers.size() > MAX_POOLED_BUFFERS) {
            int smallest = 0;
            for (int i = 1; i < mFreeBuffers.size(); i++) {
                if (mFreeBuffers.get(i).capacity() < mFreeBuffers.get(smallest).capacity()) {
                    smallest = i;
                }
            }
            mFreeBuffers.remove(smallest);
        }
    }
}
