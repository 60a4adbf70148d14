/*
 * Measures how full the file system under a path is.
 */
package com.syrobex.tools.lib;

import java.io.File;

public class SystemUtilities
{
    private SystemUtilities()
    {
    }

    /**
     * The used fraction (0 to 1) of the file system holding path; 0 when its size is unknown.
     */
    public static double getDiskUsageFraction(String path)
    {
        File file = new File(path);
        long total = file.getTotalSpace();
        // File.getTotalSpace gives 0 for a path that names no partition. Example: total 100 and
        // free 25 give 0.75.
        if (total <= 0) {
            return 0.0;
        }
        return (double)(total - file.getFreeSpace()) / total;
    }
}
