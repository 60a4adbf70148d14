package com.syrobex.viewer.dicomscp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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
import org.junit.Test;

/**
 * The service started as a program in a child JVM, on free local ports, with dcmtk's senders.
 */
public class DicomScpTest {

    private static final String STUDY = "1.2.826.0.1.3680043.10.999.1";
    private static final String SERIES_8_BIT = "1.2.826.0.1.3680043.10.999.2.1";
    private static final String SERIES_16_BIT = "1.2.826.0.1.3680043.10.999.2.2";
    private static final String SOP = "1.2.826.0.1.3680043.10.999.3.";

    private static File sHome;
    private static int sDicomPort;
    private static ServiceProcess sService;

    @BeforeClass
    public static void startService() throws Exception {
        sHome = ServiceProcess.createTempHome();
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
        ServiceProcess.deleteTree(sHome);
    }

    @Test
    public void echoIsAnsweredAndLoggedForTheCaller() throws Exception {
        assertEquals(0, run("echoscu", "-aet", "ECHOTEST", "-aec", "ANY", "127.0.0.1", Integer.toString(sDicomPort)));
        assertTrue(waitForLog("ECHOTEST.log", "Received association request from ECHOTEST"));
    }

    @Test
    public void storedFilesAreInstalledWithRowPreviewAndEvent() throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("storescu", "-xv", "-aet", "STORETEST", "-aec", "ANY", "127.0.0.1", Integer.toString(sDicomPort)));
        for (String name : new String[] {"a1", "a2", "b1", "b2"}) {
            command.add(ServiceProcess.resource(name).getPath());
        }
        assertEquals(0, run(command.toArray(new String[0])));

        String[][] stored = {{SERIES_8_BIT, "1", "a1"}, {SERIES_8_BIT, "2", "a2"}, {SERIES_16_BIT, "3", "b1"}, {SERIES_16_BIT, "4", "b2"}};
        for (String[] sop : stored) {
            File seriesDir = new File(sHome, "data/dicom/" + STUDY + "/" + sop[0]);
            File file = new File(seriesDir, SOP + sop[1] + ".dcm");
            File preview = new File(seriesDir, SOP + sop[1] + ".png");
            assertTrue(file + " and its preview", waitFor(file) && waitFor(preview));
            String dump = dump(file);
            assertTrue(dump, dump.contains("(0002,0016) AE [STORETEST]") && dump.contains("(0010,0020) LO [PID42]")
                    && dump.contains("(0008,0018) UI [" + SOP + sop[1] + "]"));
            assertPixelDataEqual(ServiceProcess.resource(sop[2]), file);
            BufferedImage image = ImageIO.read(preview);
            assertTrue(image.getWidth() > 0 && image.getWidth() <= 128 && image.getHeight() <= 128);
            assertTrue(waitForLog("DicomScp.log", "AddSopInstanceEvent from DicomScp: study " + STUDY + ", series " + sop[0] + ", SOP instance " + SOP + sop[1]));
        }
        assertTrue(sService.control("instanceCountQueryByStudyUid\nstudyInstanceUid=" + STUDY).contains(STUDY + "=4"));
    }

    @Test
    public void associationWithOnlyUnsupportedClassesIsRejectedAndLogged() throws Exception {
        assertNotEquals(0, run("storescu", "-R", "-aet", "REJECTTEST", "-aec", "ANY", "127.0.0.1", Integer.toString(sDicomPort), ServiceProcess.resource("registration").getPath()));
        String message = "The association from REJECTTEST was rejected.";
        String syntaxes = "[1.2.840.10008.5.1.4.1.1.66.1:Spatial Registration Storage - not supported]";
        assertTrue(waitForLog("DicomScp.log", message) && waitForLog("DicomScp.log", syntaxes));
        assertTrue(waitForLog("REJECTTEST.log", syntaxes));
    }

    private static void assertPixelDataEqual(File expected, File actual) throws Exception {
        byte[] expectedPixels = pixelData(expected);
        assertTrue(expectedPixels.length > 0);
        assertArrayEquals(expectedPixels, pixelData(actual));
    }

    /**
     * The pixel data as dcmdump writes it out: the value, or each fragment after the offset table.
     */
    private static byte[] pixelData(File file) throws Exception {
        File dir = Files.createTempDirectory(sHome.toPath(), "pixels").toFile();
        run("dcmdump", "-q", "+W", dir.getPath(), file.getPath());
        File[] parts = dir.listFiles();
        Arrays.sort(parts);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = parts.length > 1 ? 1 : 0; i < parts.length; i++) {
            out.write(Files.readAllBytes(parts[i].toPath()));
        }
        return out.toByteArray();
    }

    private static String dump(File file) throws Exception {
        Process process = new ProcessBuilder("dcmdump", file.getPath()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    private static int run(String... command) throws Exception {
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    private static boolean waitForLog(String name, String text) throws Exception {
        File log = new File(sHome, "logs/" + name);
        for (int i = 0; i < 100; i++) {
            if (log.isFile() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(text)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static boolean waitFor(File file) throws Exception {
        for (int i = 0; i < 100 && !file.isFile(); i++) {
            Thread.sleep(100);
        }
        return file.isFile();
    }
}
