/*
 * Passes objects between threads under the queue's own monitor: add appends and wakes waiting
 * takers, and take blocks until an item arrives or close is called. Items queued before close are
 * still handed out.
 */
package DataStructures;

import java.util.LinkedList;

/**
 * A bounded first-in first-out queue between threads. add never waits; take waits for an item
 * and gives null once the queue is closed and empty.
 */
public class WorkQueue {
    private final LinkedList<Object> mItems = new LinkedList<Object>();

    private final int mCapacity;

    private boolean mClosed = false;

    public WorkQueue(final int capacity) {
        mCapacity = capacity;
    }

    /**
     * Returns false (the item is not queued) when the queue is full or closed.
     */
    public synchronized boolean add(final Object item) {
        if (mClosed || (mItems.size() >= mCapacity)) {
            return false;
        }
        mItems.addLast(item);
        notifyAll();
        return true;
    }

    public synchronized Object take() {
        // This is a loop rather than an if because a waiter can wake while the queue is still
        // empty.
        while (mItems.isEmpty() && !mClosed) {
            try {
                wait();
            } catch (final InterruptedException e) {
                // The interrupt flag is restored and null is returned, which callers treat as the
                // end of the queue.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return mItems.isEmpty() ? null : mItems.removeFirst();
    }

    public synchronized void close() {
        mClosed = true;
        notifyAll();
    }
}
