/*
 * Runs the service as a separate program for the whole class and drives it with dcmtk's echoscu
 * and storescu, checking what it writes to disk and to its logs. The service starts once, before
 * all tests, on a free port, with logs under the temporary home, so the tests share it and the
 * files it stores. Results appear after the sending tool has returned, so each check polls with
 * waitUntil.
 */
package com.syrobex.viewer.dicomscp;

import static com.syrobex.viewer.dicomscp.ServiceProcess.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.syrobex.lib.dicomtools.DcmtkTestFiles;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service started as a program in a child JVM, on free local ports, with dcmtk's senders.
 */
public class DicomScpTest {

    /**
     * Study and series UIDs that the resource files a1, a2, b1 and b2 are expected to carry. SOP
     * is a prefix completed with the instance number.
     */
    private static final String STUDY = "1.2.826.0.1.3680043.10.999.1";
    private static final String SERIES_8_BIT = "1.2.826.0.1.3680043.10.999.2.1";
    private static final String SERIES_16_BIT = "1.2.826.0.1.3680043.10.999.2.2";
    private static final String SOP = "1.2.826.0.1.3680043.10.999.3.";

    @ClassRule
    public static TemporaryFolder sTemp = new TemporaryFolder();
    /**
     * Shared by all tests and set once in startService.
     */
    private static File sHome;
    private static int sDicomPort;
    private static ServiceProcess sService;

    @BeforeClass
    public static void startService() throws Exception {
        sHome = sTemp.getRoot();
        sDicomPort = ServiceProcess.freePort();
        Properties settings = new Properties();
        settings.setProperty("dicom.port", Integer.toString(sDicomPort));
        settings.setProperty("log.dir", "logs");
        sService = ServiceProcess.start(sHome, settings);
        // not asserted here: a service that did not come up fails the tests themselves
        sService.awaitRunning();
    }

    @AfterClass
    public static void stopService() throws Exception {
        sService.stop();
    }

    @Test
    public void echoIsAnsweredAndLoggedForTheCaller() throws Exception {
        DcmtkTestFiles.run(null, "echoscu", "-aet", "ECHOTEST", "-aec", "ANY", "127.0.0.1", Integer.toString(sDicomPort));
        // The service writes each association to a log named after the calling AE title.
        assertTrue(waitForLog("ECHOTEST.log", "Received association request from ECHOTEST"));
    }

    @Test
    public void storedFilesAreInstalledWithRowPreviewAndEvent() throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("storescu", "-xv", "-aet", "STORETEST", "-aec", "ANY", "127.0.0.1", Integer.toString(sDicomPort)));
        for (String name : new String[] {"a1", "a2", "b1", "b2"}) {
            command.add(ServiceProcess.resource(name).getPath());
        }
        DcmtkTestFiles.run(null, command.toArray(new String[0]));

        // Each row holds a series UID, an instance number and the resource file sent for it. The
        // first two rows share the 8-bit series and the last two share the 16-bit series.
        String[][] stored = {{SERIES_8_BIT, "1", "a1"}, {SERIES_8_BIT, "2", "a2"}, {SERIES_16_BIT, "3", "b1"}, {SERIES_16_BIT, "4", "b2"}};
        for (String[] sop : stored) {
            // Stored files are placed under data/dicom/<study>/<series> and named after the SOP
            // instance UID, with the preview beside them as .png.
            File seriesDir = new File(sHome, "data/dicom/" + STUDY + "/" + sop[0]);
            File file = new File(seriesDir, SOP + sop[1] + ".dcm");
            File preview = new File(seriesDir, SOP + sop[1] + ".png");
            assertTrue(file + " and its preview", waitUntil(() -> file.isFile() && preview.isFile()));
            String dump = DcmtkTestFiles.run(null, "dcmdump", file.getPath());
            assertTrue(dump, dump.contains("(0002,0016) AE [STORETEST]") && dump.contains("(0010,0020) LO [PID42]")
                    && dump.contains("(0008,0018) UI [" + SOP + sop[1] + "]"));
            // The resource's pixel data must be non-empty, so the comparison cannot pass on two
            // empty results.
            byte[] expectedPixels = DcmtkTestFiles.pixelData(ServiceProcess.resource(sop[2]), sHome);
            assertTrue(expectedPixels.length > 0);
            assertArrayEquals(expectedPixels, DcmtkTestFiles.pixelData(file, sHome));
            BufferedImage image = ImageIO.read(preview);
            // The preview fits within 128 pixels on each side.
            assertTrue(image.getWidth() > 0 && image.getWidth() <= 128 && image.getHeight() <= 128);
            assertTrue(waitForLog("DicomScp.log", "AddSopInstanceEvent from DicomScp: study " + STUDY + ", series " + sop[0] + ", SOP instance " + SOP + sop[1]));
        }
        // The control query counts instances by study, so all four sent files must have been
        // added.
        assertTrue(sService.control("instanceCountQueryByStudyUid\nstudyInstanceUid=" + STUDY).contains(STUDY + "=4"));
    }

    @Test
    public void associationWithOnlyUnsupportedClassesIsRejectedAndLogged() throws Exception {
        // storescu is run directly with its output discarded, so that its non-zero exit after the
        // rejection can be asserted.
        assertNotEquals(0, new ProcessBuilder("storescu", "-R", "-aet", "REJECTTEST", "-aec", "ANY", "127.0.0.1", Integer.toString(sDicomPort),
                ServiceProcess.resource("registration").getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
        String message = "The association from REJECTTEST was rejected.";
        String syntaxes = "[1.2.840.10008.5.1.4.1.1.66.1:Spatial Registration Storage - not supported]";
        // The rejection and the per-class reason both go to the service log, and the reason also
        // goes to the caller's log.
        assertTrue(waitForLog("DicomScp.log", message) && waitForLog("DicomScp.log", syntaxes));
        assertTrue(waitForLog("REJECTTEST.log", syntaxes));
    }

    /**
     * Polls until the log exists and contains the text, reading the whole file again each time; it
     * gives false if waitUntil gives up.
     */
    private static boolean waitForLog(String name, String text) throws Exception {
        File log = new File(sHome, "logs/" + name);
        return waitUntil(() -> log.isFile() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(text));
    }
}
