/*
 * Writes a map as a plain-text reply on a PrintWriter; the map is held as given, so changes to it
 * before printing show in the output.
 */
package com.syrobex.viewer.control;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * A control protocol reply: the map's entries as key=value lines, then an empty line.
 */
public class ControlProtocolResponseMessage {

    private final Map mMap;

    public ControlProtocolResponseMessage(Map map) {
        mMap = map;
    }

    /**
     * One key=value line per value in the map's order (a list value gives one line per element),
     * then an empty line that ends the reply.
     */
    public void printMessage(PrintWriter writer) {
        // Entries come out in the map's own iteration order. Example: {a=1, b=[x, y]} prints a=1,
        // b=x and b=y, then the empty line.
        for (Iterator iter = mMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            Object value = entry.getValue();
            if (value instanceof Collection) {
                for (Iterator values = ((Collection) value).iterator(); values.hasNext();) {
                    printLine(writer, entry.getKey(), values.next());
                }
            } else {
                printLine(writer, entry.getKey(), value);
            }
        }
        // An explicit \n rather than println, so the line ending does not follow the platform; the
        // flush sends the reply out at once.
        writer.print("\n");
        writer.flush();
    }

    private static void printLine(PrintWriter writer, Object key, Object value) {
        writer.print(key + "=" + value + "\n");
    }
}
