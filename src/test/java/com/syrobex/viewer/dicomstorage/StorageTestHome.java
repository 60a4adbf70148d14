/*
 * A JUnit TemporaryFolder rule whose root serves as dicomscp.home for one test. before() writes a
 * dicomscp.properties that points data.dir at the root's data folder, sets the property and
 * reloads DataDirConfig. after() shuts down the H2 database if one was made, overwrites the
 * settings with empty ones, reloads, clears the property, and only then lets the folder be
 * deleted.
 */
package com.syrobex.viewer.dicomstorage;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.rules.TemporaryFolder;

/**
 * A temporary installation directory of a test's own, used as dicomscp.home while the test runs (its
 * dicomscp.properties puts data.dir in it); afterwards its database is closed and the default settings are
 * left behind.
 */
public final class StorageTestHome extends TemporaryFolder
{
    @Override
    protected void before() throws Throwable
    {
        super.before();
        Properties settings = new Properties();
        settings.setProperty("data.dir", getDataDir().getPath());
        writeSettings(getRoot(), settings);
        // The settings file is written before the property and the reload. The assertion fails the
        // test when the reload reports false.
        System.setProperty("dicomscp.home", getRoot().getPath());
        assertTrue(DataDirConfig.reload());
    }

    public File getDataDir()
    {
        return new File(getRoot(), "data");
    }

    @Override
    protected void after()
    {
        File database = new File(getDataDir(), "database/dicomstorage");
        try {
            // It connects only when the database file exists, because opening an H2 URL for a
            // missing database would create one just to shut it down.
            if (new File(database.getPath() + ".mv.db").exists()) {
                try (Connection connection = DriverManager.getConnection("jdbc:h2:file:" + database.getAbsolutePath() + ";DB_CLOSE_DELAY=-1", "sa", "")) {
                    // SHUTDOWN closes the database, which DB_CLOSE_DELAY=-1 would otherwise keep
                    // open, so its files are released before super.after() deletes the folder.
                    connection.createStatement().execute("SHUTDOWN");
                }
            }
            // Empty settings replace the test's ones before the reload below reads them.
            writeSettings(getRoot(), new Properties());
        }
        catch (Exception e) {
            // after() cannot throw checked exceptions, so any failure is wrapped. The reload, the
            // property clearing and the folder deletion below are then skipped.
            throw new IllegalStateException(e);
        }
        DataDirConfig.reload();
        System.clearProperty("dicomscp.home");
        super.after();
    }

    /**
     * Writes the settings into the dicomscp.properties of an installation directory.
     */
    public static void writeSettings(File home, Properties settings) throws IOException
    {
        try (OutputStream out = new FileOutputStream(new File(home, "dicomscp.properties"))) {
            settings.store(out, null);
        }
    }
}
