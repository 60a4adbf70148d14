/*
 * Resolves the storage folders under data.dir. It is a singleton whose getters read the setting
 * through DataDirConfig on every call, so a reload moves all three folders together. None of the
 * returned folders is created here.
 */
package com.syrobex.viewer.dicomstorage;

import java.io.File;

/**
 * The storage folders under the data.dir setting (default: data in the installation directory).
 */
public class DataDir
{
    private static final DataDir INSTANCE = new DataDir();

    private DataDir()
    {
    }

    public static DataDir getInstance()
    {
        return INSTANCE;
    }

    /**
     * The viewer's DICOM files: data.dir/dicom/STUDY/SERIES.
     */
    public File getViewerDicomDir()
    {
        return new File(getDataDir(), "dicom");
    }

    public File getIntegrationsDicomDir()
    {
        return new File(getDataDir(), "integrations");
    }

    public File getDatabaseDir()
    {
        return new File(getDataDir(), "database");
    }

    private File getDataDir()
    {
        // A relative data.dir, such as the default "data", ends up in the installation directory.
        return DataDirConfig.getInstallationFile(DataDirConfig.getSetting("data.dir", "data"));
    }
}
