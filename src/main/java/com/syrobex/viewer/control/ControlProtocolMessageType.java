/*
 * Implemented by message types so that callers can send any of them by wire name.
 */
package com.syrobex.viewer.control;

/**
 * A message of the control protocol; getMessage() is its name on the wire.
 */
public interface ControlProtocolMessageType {
    String getMessage();
}
