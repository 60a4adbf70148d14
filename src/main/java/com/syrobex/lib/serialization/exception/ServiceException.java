/*
 * A checked exception that carries only a message text, with no cause attached.
 */
package com.syrobex.lib.serialization.exception;

/**
 * A failure while reading results from a service, or an error the service reported.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
