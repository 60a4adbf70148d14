/*
 * Enumerates response keys, each with the text it goes by, returned by getKey.
 */
package com.syrobex.viewer.control;

/**
 * Keys every control protocol response may carry.
 */
public enum ControlProtocolResponseKey {
    MESSAGE_KEY("message");

    private final String mKey;

    ControlProtocolResponseKey(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }
}
