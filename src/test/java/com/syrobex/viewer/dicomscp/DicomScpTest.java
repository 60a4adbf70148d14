package com.syrobex.viewer.dicomscp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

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
    private static int sControlPort;
    private static Process sService;

    @BeforeClass
    public static void startService() throws Exception {
        sHome = Files.createTempDirectory("dicomscp-test").toFile();
        sDicomPort = freePort();
        sControlPort = freePort();
        Properties settings = new Properties();
        settings.setProperty("dicom.port", Integer.toString(sDicomPort));
        settings.setProperty("control.port", Integer.toString(sControlPort));
        settings.setProperty("log.dir", "logs");
        try (OutputStream out = new FileOutputStream(new File(sHome, "dicomscp.properties"))) {
            settings.store(out, null);
        }
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        sService = new ProcessBuilder(java, "-Ddicomscp.home=" + sHome, "-Dkdu_expand_path=" + new File("stubs/kdu_expand").getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), DicomScp.class.getName())
                .redirectErrorStream(true).redirectOutput(new File(sHome, "stdout.txt")).start();
        for (int i = 0; i < 300 && !control("status\n").contains("DicomScpServerStatus=RUNNING"); i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopService() throws Exception {
        sService.destroy();
        sService.waitFor();
        try (Stream<Path> paths = Files.walk(sHome.toPath())) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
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
            command.add(resource(name).getPath());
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
            assertPixelDataEqual(resource(sop[2]), file);
            BufferedImage image = ImageIO.read(preview);
            assertTrue(image.getWidth() > 0 && image.getWidth() <= 128 && image.getHeight() <= 128);
            assertTrue(waitForLog("DicomScp.log", "AddSopInstanceEvent from DicomScp: study " + STUDY + ", series " + sop[0] + ", SOP instance " + SOP + sop[1]));
        }
        assertTrue(control("instanceCountQueryByStudyUid\nstudyInstanceUid=" + STUDY + "\n").contains(STUDY + "=4"));
    }

    @Test
    public void associationWithOnlyUnsupportedClassesIsRejectedAndLogged() throws Exception {
        assertNotEquals(0, run("storescu", "-R", "-aet", "REJECTTEST", "-aec", "ANY", "127.0.0.1", Integer.toString(sDicomPort), resource("registration").getPath()));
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

    /**
     * Sends one control request (its name and body lines) and returns the reply.
     */
    private static String control(String request) {
        try (Socket socket = new Socket("127.0.0.1", sControlPort)) {
            socket.getOutputStream().write((request + "\n").getBytes(StandardCharsets.UTF_8));
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder reply = new StringBuilder();
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                reply.append(line).append('\n');
            }
            return reply.toString();
        } catch (IOException e) {
            return "";
        }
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

    private static File resource(String name) throws Exception {
        return new File(DicomScpTest.class.getResource("/dicomscp/" + name + ".dcm").toURI());
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }
}
