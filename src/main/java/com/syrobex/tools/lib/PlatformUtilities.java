/*
 * Tells from the os.name property whether the JVM runs on Linux; an absent property means false.
 */
package com.syrobex.tools.lib;

/**
 * Facts about the platform the program runs on.
 */
public class PlatformUtilities {

    private PlatformUtilities() {
    }

    public static boolean isLinux() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("linux");
    }
}
