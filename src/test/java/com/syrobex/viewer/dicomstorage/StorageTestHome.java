package com.syrobex.viewer.dicomstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * An installation directory of a test's own (its dicomscp.properties puts data.dir in it), and
 * DICOM files made with dcmtk.
 */
public final class StorageTestHome
{
    private final File mHome;

    public StorageTestHome(File home) throws Exception
    {
        mHome = home;
        writeSettings("data.dir", getDataDir().getPath());
        System.setProperty("dicomscp.home", home.getPath());
        assertTrue(DataDirConfig.reload());
    }

    public File getDataDir()
    {
        return new File(mHome, "data");
    }

    /**
     * Closes the home's database and leaves the default settings behind.
     */
    public void close() throws Exception
    {
        File database = new File(getDataDir(), "database/dicomstorage");
        if (new File(database.getPath() + ".mv.db").exists()) {
            try (Connection connection = DriverManager.getConnection("jdbc:h2:file:" + database.getAbsolutePath() + ";DB_CLOSE_DELAY=-1", "sa", "")) {
                connection.createStatement().execute("SHUTDOWN");
            }
        }
        writeSettings();
        DataDirConfig.reload();
        System.clearProperty("dicomscp.home");
    }

    private void writeSettings(String... keyValues) throws Exception
    {
        Properties settings = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            settings.setProperty(keyValues[i], keyValues[i + 1]);
        }
        try (OutputStream out = new FileOutputStream(new File(mHome, "dicomscp.properties"))) {
            settings.store(out, null);
        }
    }

    /**
     * A secondary capture file made from a small BMP by img2dcm, with the given UIDs, Study ID and
     * Accession Number set by dcmodify.
     */
    public static File makeDicomFile(File file, String study, String series, String sop, String studyId, String accessionNumber) throws Exception
    {
        file.getParentFile().mkdirs();
        File bmp = new File(file.getPath() + ".bmp");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_3BYTE_BGR), "bmp", bmp);
        run("img2dcm", "-i", "BMP", bmp.getPath(), file.getPath());
        run("dcmodify", "-nb", "-i", "(0020,000D)=" + study, "-i", "(0020,000E)=" + series, "-i", "(0008,0018)=" + sop,
            "-i", "(0010,0020)=PATIENT1", "-i", "(0020,0010)=" + studyId, "-i", "(0008,0050)=" + accessionNumber, file.getPath());
        assertTrue(bmp.delete());
        return file;
    }

    private static void run(String... command) throws Exception
    {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(command[0] + " failed", 0, process.waitFor());
    }
}
