package com.syrobex.lib.serialization;

import com.google.common.collect.ImmutableList;
import com.syrobex.lib.logging.DebugUtilities;
import com.syrobex.lib.serialization.exception.ServiceException;

import java.util.Collection;
import java.util.Iterator;

/**
 * Represents a set of results of a particular type which is streamed to the client side receiver. Any errors which occurred server side during collecting
 * the results are thrown client side while streaming the results back. This interface allows reading of the results as well as closing the connection.
 * <p>
 * Note that although reading results can cause the service exception, caller is responsible of closing the connection in the service exception case as well.
 *
 * @param <V> The type of results represented by this result stream.
 */
public interface ResultStream<V> extends AutoCloseable {

    /**
     * Reads next result from this stream. If <code>null</code> returned, then there are no more results in the stream.
     *
     * @return next result. <br/>
     *         Should never be <code>null</code> unless the end of stream is reached.
     * @throws ServiceException if failed to download the result OR an error occurred on server side.
     */
    public V read() throws ServiceException;

    /**
     * Closes the connection and if necessary terminates downloading of the results. Caller is not allowed to read available results after closing the
     * connection.
     *
     * @throws ServiceException if error occurs while terminating the download if any
     */
    @Override
    public void close() throws ServiceException;

    /**
     * Collects the results returned from the service into an immutable list.
     *
     * @return List of results.
     * @throws ServiceException in case of failure.
     */
    public default ImmutableList<V> toList() throws  ServiceException {
        // try-with-resources closes this stream even when read throws, which the interface
        // requires of callers.
        try (ResultStream<V> rs = this) {
            ImmutableList.Builder<V> builder = new ImmutableList.Builder<V>();
            long start = System.currentTimeMillis();
            DebugUtilities.printTrace("Start receiving result stream...");
            // The first null ends collection, so results can never contain null.
            V value = read();
            while (value != null) {
                builder.add(value);
                value = read();
            }
            ImmutableList<V> list = builder.build();
            DebugUtilities.printTrace("Finished receiving result stream, got %d objects. Elapsed time: %dms", list.size(), System.currentTimeMillis() - start);
            return list;
        }
    }

    /**
     * Converts the {@code ResultStream} into an iterable object so result items can be traversed using a forEach loop.
     * The return object is a lazy wrapper of the {@code ResultStream} and it will be closed automatically when it reaches the
     * end of the returned iterable, otherwise it is left open.
     *
     * @return Iterable wrapper of this {@code ResultStream}.
     * @throws ServiceException in case of failure.
     */
    public default Iterable<V> toIterable() throws  ServiceException  {
        final Iterator<V> iterator = new Iterator<V>() {
            // This first read runs when toIterable is called, so its ServiceException propagates
            // from toIterable.
            private V mCurrent = read();
            private ServiceException mReadFailure;

            @Override
            public boolean hasNext() {
                // A failed read ends the iteration with that failure, after the results read before it.
                if (mReadFailure != null) {
                    throw new IllegalStateException("Unable to read the next result", mReadFailure);
                }
                // The stream is closed only once the results are exhausted. A close failure is
                // printed rather than thrown, because hasNext cannot throw checked exceptions.
                boolean hasNext = mCurrent != null;
                try {
                    if (!hasNext) {
                        close();
                    }
                } catch (ServiceException e) {
                    e.printStackTrace();
                }
                return hasNext;
            }

            @Override
            public V next() {
                V response = mCurrent;
                try {
                    // A failed read is kept for hasNext. Past the end, next returns null
                    // instead of throwing.
                    mCurrent = read();
                } catch (ServiceException e) {
                    mCurrent = null;
                    mReadFailure = e;
                }
                return response;
            }
        };
        // Every call returns the same iterator, so the results can be traversed only once.
        return new Iterable<V>() {
            public Iterator<V> iterator() {
                return iterator;
            }
        };
    }

    public static <V> ResultStream<V> fromCollection(Collection<V> col) {
        // The iterator is taken now, so the stream reads the collection in its iteration order.
        final Iterator<V> iterator = col.iterator();
        return new ResultStream<V>() {
            private boolean mIsClosed = false;

            @Override
            public V read() throws ServiceException {
                // A null element in the collection reads as the end of the stream. After close,
                // read always returns null.
                if ( !iterator.hasNext() || mIsClosed ) {
                    return null;
                }
                return iterator.next();
            }

            @Override
            public void close() throws ServiceException {
                mIsClosed = true;
            }
        };
    }
}
