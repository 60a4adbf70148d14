/*
 * Derives protocol name strings and their major-version prefix, and turns any throwable into an
 * IllegalStateException carrying its message and stack trace.
 */
package com.syrobex.lib.serialization.protocol;

public class ProtocolUtils {

    public static String getName(Protocol protocol) {
        String name = protocol.getClass().getName();
        // The simple class name plus minor version, e.g. class a.b.Foo with minor version 3 gives
        // "Foo.3".
        return name.substring(name.lastIndexOf('.') + 1) + "." + protocol.getMinorVersion();
    }

    public static String getMajorVersion(Protocol protocol) {
        return getMajorVersion(protocol.getName());
    }

    public static String getMajorVersion(String protocolName) {
        // The name must contain a dot; otherwise indexOf gives -1 and substring throws.
        return protocolName.substring(0, protocolName.indexOf("."));
    }

    public static IllegalStateException newIllegalStateExceptionFrom(Throwable throwable) {
        IllegalStateException illegalState = new IllegalStateException(throwable.getMessage());
        illegalState.setStackTrace(throwable.getStackTrace());
        return illegalState;
    }
}
