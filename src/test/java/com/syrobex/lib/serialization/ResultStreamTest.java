/*
 * Checks how a ResultStream is read as a list, as an Iterable, and through ObjectEventStream, and
 * how a ServiceException from read surfaces in each case. Failing reads are modelled by anonymous
 * streams whose read throws, either after the first item or every time.
 */
package com.syrobex.lib.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrobex.lib.serialization.exception.ServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class ResultStreamTest {

    @Test
    public void streamsReadAsListsOrIterables() throws ServiceException {
        // toList reads the whole stream, keeping its order.
        assertEquals(Arrays.asList("a", "b"), ResultStream.fromCollection(Arrays.asList("a", "b")).toList());

        List<String> seen = new ArrayList<>();
        for (String s : ResultStream.fromCollection(Arrays.asList("x", "y", "z")).toIterable()) {
            seen.add(s);
        }
        assertEquals(Arrays.asList("x", "y", "z"), seen);

        // a read that fails part way ends the iteration with the failure, not as if the stream were done
        Iterator<String> failing = new ResultStream<String>() {
            // Counts calls to read: the first call returns "a", and every later call throws.
            private int mReads;

            @Override
            public String read() throws ServiceException {
                if (mReads++ > 0) {
                    throw new ServiceException("server failed");
                }
                return "a";
            }

            @Override
            public void close() {
            }
        }.toIterable().iterator();
        assertTrue(failing.hasNext());
        assertEquals("a", failing.next());
        try {
            // The failure appears on hasNext, the call that reads ahead. Because Iterator methods
            // cannot throw the checked ServiceException, it arrives wrapped in an
            // IllegalStateException whose cause carries the server's message.
            failing.hasNext();
            fail("the failed read must be reported");
        } catch (IllegalStateException expected) {
            assertEquals("server failed", expected.getCause().getMessage());
        }
    }

    @Test
    public void eventStreamEndsOnTheLastItemOrAFailure() throws ServiceException {
        // An event stream fed from a one-item collection.
        ObjectEventStream<String> events = ObjectEventStream.toEventStream(ResultStream.fromCollection(Arrays.asList("a")));
        assertEquals("a", events.readIfAvailable());
        // After the only item has been taken, waitForMoreItems still returns true once. The next
        // readIfAvailable returns null, and only then does waitForMoreItems return false.
        assertTrue(events.waitForMoreItems());
        assertNull(events.readIfAvailable());
        assertFalse(events.waitForMoreItems());

        // A one-element array, so the anonymous stream can record from inside the inner class that
        // close was called.
        boolean[] closed = {false};
        ObjectEventStream<String> failing = ObjectEventStream.toEventStream(new ResultStream<String>() {
            @Override
            public String read() throws ServiceException {
                throw new ServiceException("server failed");
            }

            @Override
            public void close() {
                closed[0] = true;
            }
        });
        // A failing read gives null instead of throwing, closes the underlying stream, and ends
        // the event stream at once.
        assertNull(failing.readIfAvailable());
        assertTrue(closed[0]);
        assertFalse(failing.waitForMoreItems());
    }
}
