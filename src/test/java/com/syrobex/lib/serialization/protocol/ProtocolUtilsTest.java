/*
 * Checks that ProtocolUtils names a protocol by its class and minor version, and that it copies an
 * exception into an IllegalStateException.
 */
package com.syrobex.lib.serialization.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.junit.Test;

public class ProtocolUtilsTest {

    /**
     * A minimal Protocol whose name comes from ProtocolUtils, so the test sees the name produced
     * for a nested class.
     */
    private static class ImageProtocol implements Protocol {
        @Override
        public String getName() {
            return ProtocolUtils.getName(this);
        }

        @Override
        public int getMinorVersion() {
            return 3;
        }
    }

    @Test
    public void namesAreClassNameDotMinorVersion() {
        // The name is the binary class name without its package, with $ marking the nesting, then
        // a dot and the minor version. The major version is the part before the minor version, so
        // "12.4" gives "12".
        assertEquals("ProtocolUtilsTest$ImageProtocol.3", new ImageProtocol().getName());
        assertEquals("ProtocolUtilsTest$ImageProtocol", ProtocolUtils.getMajorVersion(new ImageProtocol()));
        assertEquals("12", ProtocolUtils.getMajorVersion("12.4"));
    }

    @Test
    public void illegalStateCopiesMessageAndStackButNotTheCause() {
        IOException cause = new IOException("broken");
        IllegalStateException copy = ProtocolUtils.newIllegalStateExceptionFrom(cause);
        assertEquals("broken", copy.getMessage());
        // The copy's stack trace is the cause's, so it points to where the IOException arose
        // rather than to this call.
        assertArrayEquals(cause.getStackTrace(), copy.getStackTrace());
        assertNull(copy.getCause());
    }
}
