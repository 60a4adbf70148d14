/*
 * Declares what a versioned protocol exposes: its name and minor version.
 */
package com.syrobex.lib.serialization.protocol;

/**
 * A versioned serialization protocol. Its name has the form MAJOR.MINOR (see ProtocolUtils).
 */
public interface Protocol {

    String getName();

    int getMinorVersion();
}
