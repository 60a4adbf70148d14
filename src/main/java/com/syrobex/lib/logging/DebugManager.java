/*
 * Chooses which Debug log code uses: a thread's own log when one was set, else the shared global
 * one.
 */
package com.syrobex.lib.logging;

/**
 * Holds the global debug log and each thread's default log.
 */
public class DebugManager {

    /**
     * Starts as a console log named Global with the default levels; volatile, so a replacement is
     * seen by every thread.
     */
    private static volatile Debug sGlobalDefault = new Debug("Global", null, null);
    /**
     * A plain ThreadLocal, so threads started later do not inherit the setting of the thread that
     * started them.
     */
    private static final ThreadLocal<Debug> sThreadDefault = new ThreadLocal<Debug>();

    private DebugManager() {
    }

    /**
     * @return the global log (standard output until a program sets its own)
     */
    public static Debug getGlobalDefault() {
        return sGlobalDefault;
    }

    /**
     * Replaces the global log, as a program does at start with its configured log file.
     */
    public static void setGlobalDefault(Debug debug) {
        sGlobalDefault = debug;
    }

    /**
     * @return the calling thread's log set by {@link #setDefault(Debug)}, else the global one
     */
    public static Debug getDefault() {
        Debug debug = sThreadDefault.get();
        return debug != null ? debug : sGlobalDefault;
    }

    /**
     * Sets the calling thread's log; null returns the thread to the global log.
     */
    public static void setDefault(Debug debug) {
        sThreadDefault.set(debug);
    }
}
