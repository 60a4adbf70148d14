/*
 * Gives this machine's canonical host name, or "localhost" when the local address cannot be
 * resolved.
 */
package com.syrobex.lib.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class LocalHost {
    private LocalHost() {
    }

    /**
     * The fully qualified name of this machine, or "localhost" when it cannot be found.
     */
    public static String getLongName() {
        try {
            // May return the address in text form when no name can be found for it.
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (final UnknownHostException e) {
            return "localhost";
        }
    }
}
