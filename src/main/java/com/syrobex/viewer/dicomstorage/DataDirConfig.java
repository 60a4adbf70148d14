/*
 * Loads dicomscp.properties into one static Properties object that every setting lookup shares.
 * The first getSetting call installs an empty set and then tries a reload. If the file is missing
 * or broken, every lookup falls back to its default until a later reload succeeds. Both methods
 * lock the class, so a lookup never sees a half-loaded set.
 */
package com.syrobex.viewer.dicomstorage;

import StringUtilities.StringCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The service configuration: dicomscp.properties in the installation directory, which is the
 * system property dicomscp.home, else the working directory. Settings are read on first use and
 * again on each reload.
 */
public class DataDirConfig
{
    public static final String HOME_PROPERTY = "dicomscp.home";
    public static final String CONFIG_FILE_NAME = "dicomscp.properties";

    private static Properties mSettings;

    private DataDirConfig()
    {
    }

    public static File getInstallationDirectory()
    {
        String home = System.getProperty(HOME_PROPERTY);
        // A blank or unset dicomscp.home falls back to the working directory, and either way the
        // result is absolute.
        return new File(StringCheck.isStringBlank(home) ? System.getProperty("user.dir") : home).getAbsoluteFile();
    }

    /**
     * A path of a setting as a file: a relative path is taken in the installation directory.
     */
    public static File getInstallationFile(String path)
    {
        File file = new File(path);
        // Example: "data" becomes INSTALL/data, while "/srv/data" is returned as it is.
        return file.isAbsolute() ? file : new File(getInstallationDirectory(), file.getPath());
    }

    public static File getConfigFile()
    {
        return new File(getInstallationDirectory(), CONFIG_FILE_NAME);
    }

    public static boolean hasConfigFile()
    {
        return getConfigFile().isFile();
    }

    /**
     * Reads the configuration file again. When it is missing or unreadable the settings held
     * before stay and false is returned.
     */
    public static synchronized boolean reload()
    {
        File configFile = getConfigFile();
        if (!configFile.isFile()) {
            return false;
        }
        Properties settings = new Properties();
        try (InputStream input = new FileInputStream(configFile)) {
            // The file is loaded into a fresh object that replaces the old one only after success,
            // so a parse error keeps the old settings. IllegalArgumentException covers malformed
            // escapes in the file.
            settings.load(input);
        }
        catch (IOException | IllegalArgumentException e) {
            return false;
        }
        mSettings = settings;
        return true;
    }

    public static synchronized String getSetting(String key, String defaultValue)
    {
        if (mSettings == null) {
            // The empty set is assigned before reload, so a failed read still leaves it non-null
            // and the file is not tried again on each lookup.
            mSettings = new Properties();
            reload();
        }
        String value = mSettings.getProperty(key);
        // Blank values count as unset, and other values lose their surrounding spaces.
        return StringCheck.isStringBlank(value) ? defaultValue : value.trim();
    }
}
