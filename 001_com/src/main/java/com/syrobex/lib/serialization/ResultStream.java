/*
 * Defines a pull-style source of values that a caller reads one at a time until read returns null,
 * then closes. toList drains any such stream into an immutable list. fromCollection adapts a
 * collection's iterator, and closing it makes later reads return null.
 */
package com.syrobex.lib.serialization;

import com.google.common.collect.ImmutableList;
import com.syrobex.lib.serialization.exception.ServiceException;

import java.util.Collection;
import java.util.Iterator;

public interface ResultStream<V> extends AutoCloseable {

    V read() throws ServiceException;

    @Override
    void close() throws ServiceException;

    default ImmutableList<V> toList() throws ServiceException {
        // The try-with-resources block closes this stream once reading ends, whether the loop
        // finishes or read throws.
        try (ResultStream<V> stream = this) {
            ImmutableList.Builder<V> listBuilder = new ImmutableList.Builder<>();
            V next = read();

            // A null from read ends the list, so a null element in the source also cuts the result
            // short there.
            while (next != null) {
                listBuilder.add(next);
                next = read();
            }

            return listBuilder.build();
        }
    }

    static <V> ResultStream<V> fromCollection(Collection<V> collection) {
        Iterator<V> iterator = collection.iterator();
        return new ResultStream<V>() {

            private boolean mIsClosed = false;

            @Override
            public V read() throws ServiceException {
                // Once close has run, read returns null even if the iterator still has elements.
                if (iterator.hasNext() && !mIsClosed) {
                    return iterator.next();
                } else {
                    return null;
                }
            }

            @Override
            public void close() throws ServiceException {
                mIsClosed = true;
            }
        };
    }
}
