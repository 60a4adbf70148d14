/*
 * Helpers for message maps whose values are a single object or a list of them; addToMessage builds
 * that shape and getMessageBodyList reads both forms back as one list.
 */
package com.syrobex.viewer.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads and fills control protocol message maps, where a key holds one value or, once repeated, a
 * list of values.
 */
public class MessageMapUtils {

    private MessageMapUtils() {
    }

    /**
     * The values under the key as a new list; empty when the key is absent.
     */
    @SuppressWarnings("unchecked")
    public static List<String> getMessageBodyList(Map map, String key) {
        // A null map is treated like a map without the key.
        Object value = map == null ? null : map.get(key);
        if (value == null) {
            return new ArrayList<String>();
        }
        if (value instanceof Collection) {
            return new ArrayList<String>((Collection<String>) value);
        }
        // A single value must be a String; any other type fails here with ClassCastException.
        return new ArrayList<String>(Collections.singletonList((String) value));
    }

    /**
     * Adds the value under the key: the first value is held alone, a repeated key turns the entry
     * into a list in the order added.
     */
    @SuppressWarnings("unchecked")
    public static void addToMessage(Map map, String key, Object value) {
        // Example: adding a, b and c under one key gives a, then [a, b], then [a, b, c]. A List
        // given as the first value becomes the entry itself, so later values are added into that
        // same list.
        Object current = map.get(key);
        if (current == null) {
            map.put(key, value);
        } else if (current instanceof List) {
            ((List) current).add(value);
        } else {
            List values = new ArrayList();
            values.add(current);
            values.add(value);
            map.put(key, values);
        }
    }
}
