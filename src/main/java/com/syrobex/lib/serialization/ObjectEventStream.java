/*
 * Adapts a ResultStream into an event stream that can be polled without throwing and asked whether
 * more items may come. toEventStream returns a stream that already is an ObjectEventStream as it
 * is; otherwise it wraps it, sending every read through readItem so the mClosed flag follows the
 * latest result.
 */
package com.syrobex.lib.serialization;

import com.syrobex.lib.logging.DebugUtilities;
import com.syrobex.lib.serialization.exception.ServiceException;

public interface ObjectEventStream<V> extends ResultStream<V> {

    /**
     * @return A value if available, otherwise null
     * */
    V readIfAvailable();

    /**
     * @return true if more items may still become available
     * */
    boolean waitForMoreItems();

    static <V> ObjectEventStream<V> toEventStream(ResultStream<V> stream) {
        if (stream instanceof ObjectEventStream) {
            return (ObjectEventStream<V>) stream;
        }
        return new ObjectEventStream<V>() {

            // Becomes true when a read returns null or readIfAvailable hits a failure; close does
            // not set it.
            boolean mClosed = false;

            @Override
            public V read() throws ServiceException {
                return readItem(stream);
            }

            @Override
            public void close() throws ServiceException {
                stream.close();
            }

            @Override
            public V readIfAvailable() {
                // A read failure is logged and the wrapped stream is closed. A second failure from
                // that close is ignored. Then null is returned with mClosed set, so
                // waitForMoreItems reports false.
                try {
                    return readItem(stream);
                } catch (ServiceException e) {
                    DebugUtilities.printException("Unexpected end of stream", e);

                    try {
                        stream.close();
                    } catch (ServiceException e1) {
                        // Ignore
                    }
                    mClosed = true;
                    return null;
                }
            }

            private <V> V readItem(ResultStream<V> stream) throws ServiceException {
                V item = stream.read();
                // A null item marks the end; a non-null one sets the flag back to false.
                mClosed = (item == null);
                return item;
            }

            @Override
            public boolean waitForMoreItems() {
                return !mClosed;
            }
        };
    }
}
