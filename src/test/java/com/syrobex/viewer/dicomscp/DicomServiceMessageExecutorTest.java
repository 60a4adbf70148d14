/*
 * Sends control messages to the service running as a separate program and checks the replies. Each
 * reply is a set of key=value lines starting with code=OK, code=ERROR or code=UNKNOWN. The test
 * also checks the effects on disk, in logs and in the host programs the service runs, which are
 * small shell scripts in the home folder that record their arguments or working directory. One
 * service serves the whole class, and tests change its settings file and scripts, so each test
 * restores what it changed.
 */
package com.syrobex.viewer.dicomscp;

import static com.syrobex.viewer.dicomscp.ServiceProcess.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.syrobex.lib.dicomtools.DcmtkTestFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The control messages, sent to the control port of the service started as a program.
 */
public class DicomServiceMessageExecutorTest {

    private static final String STUDY = "1.2.826.0.1.3680043.10.999.1";
    private static final String SERIES = "1.2.826.0.1.3680043.10.999.2.";
    private static final String SOP = "1.2.826.0.1.3680043.10.999.3.";

    @ClassRule
    public static TemporaryFolder sTemp = new TemporaryFolder();
    private static File sHome;
    private static ServiceProcess sService;

    @BeforeClass
    public static void startService() throws Exception {
        sHome = sTemp.getRoot();
        // the viewer is not installed, so the uninstall monitor runs the uninstaller at once
        script("DicomServiceUninstall.exe", "echo \"$@\" > " + sHome + "/uninstalled.txt");
        Properties settings = new Properties();
        settings.setProperty("dicom.port", Integer.toString(ServiceProcess.freePort()));
        // Nothing listens on this port, so sending fails until a test points the setting at a
        // running storescp.
        settings.setProperty("storescu.port", Integer.toString(ServiceProcess.freePort()));
        sService = ServiceProcess.start(sHome, settings);
        assertTrue(sService.awaitRunning());
    }

    @AfterClass
    public static void stopService() throws Exception {
        sService.stop();
    }

    @Test
    public void statusTellsTimesAndServerStatus() throws Exception {
        String reply = sService.control("status");
        assertTrue(reply, reply.startsWith("code=OK\n") && reply.contains("DicomScpServerStatus=RUNNING\n"));
        // Both times are milliseconds, so they must be in order and not later than the test's own
        // clock.
        long startup = Long.parseLong(value(reply, "startupTime"));
        long now = Long.parseLong(value(reply, "currentTime"));
        assertTrue(startup <= now && now <= System.currentTimeMillis());
    }

    @Test
    public void unknownMessagesAndUnreadableConfigurationAreAnswered() throws Exception {
        // An unknown message name gets code=UNKNOWN with a fixed message rather than an error.
        assertEquals("code=UNKNOWN\nmessage=unknown state\n", sService.control("noSuchMessage"));
        File config = new File(sHome, "dicomscp.properties");
        File aside = new File(sHome, "aside.properties");
        // Moving the settings file aside makes the reload fail. It is moved back in finally so
        // that later tests, and the reload below, see the settings again.
        assertTrue(config.renameTo(aside));
        try {
            assertEquals("code=ERROR\nmessage=Error reloading configuration\n", sService.control("reloadConfiguration"));
        } finally {
            assertTrue(aside.renameTo(config));
        }
        // Once the file is back, the reload succeeds, so the earlier failure left the service able
        // to reload.
        assertEquals("code=OK\nmessage=reloadConfiguration\n", sService.control("reloadConfiguration"));
    }

    @Test
    public void rebuiltDatabaseHoldsTheFilesOnDiskAndAnswersCounts() throws Exception {
        // The two files are placed directly in the service's data/dicom/<study>/<series> layout
        // without passing through the service, so only the rebuild can make them known.
        File series = new File(sHome, "data/dicom/1.2.5.1/1.2.5.1.1");
        for (int i = 1; i <= 2; i++) {
            DataProcessorTest.writeImage(new File(series, "1.2.5.1.1." + i + ".dcm"), "1.2.5.1", "1.2.5.1.1", "1.2.5.1.1." + i, "ACC5", "PK5", 4, 4);
        }
        assertEquals("code=OK\nmessage=rebuild database\n", sService.control("rebuildDatabase"));
        // rebuildDatabase replies straight away, so the test polls the status until
        // databaseRebuildStatus reads succeeded.
        assertTrue(waitUntil(() -> sService.control("status").contains("databaseRebuildStatus=succeeded\n")));

        // One message may ask about several keys, one key=value line each. The reply gives a count
        // line per key, with 0 for a key that matches nothing.
        assertEquals("code=OK\ncount=PK5=2\ncount=NONE=0\n", sService.control("instanceCountQueryByPacsKey\npacsKey=PK5\npacsKey=NONE"));
        assertEquals("code=OK\ncount=1.2.5.1=2\n", sService.control("instanceCountQueryByStudyUid\nstudyInstanceUid=1.2.5.1"));
        assertEquals("code=OK\ncount=ACC5=2\n", sService.control("instanceCountQueryByAccessionNumber\naccessionNumber=ACC5"));
        // A key name that does not belong to the message, here studyInstanceUid in an accession
        // number query, gets a bare code=ERROR.
        assertEquals("code=ERROR\n", sService.control("instanceCountQueryByAccessionNumber\nstudyInstanceUid=1.2.5.1"));

        // rebuilding reads the configuration again: a missing DICOM directory fails
        sService.writeSetting("data.dir", new File(sHome, "missing").getPath());
        try {
            assertEquals("code=ERROR\nmessage=unable to rebuild database\n", sService.control("rebuildDatabase"));
        } finally {
            sService.writeSetting("data.dir", "");
            sService.control("reloadConfiguration");
        }
    }

    @Test
    public void importedSeriesAreInstalledSentAndKeptPendingWhileTheDestinationIsDown() throws Exception {
        File received = new File(sHome, "storescp");
        received.mkdirs();
        int storePort = ServiceProcess.freePort();
        // storescp listens on its own free port and stores what it receives in the received
        // folder. Its output is discarded so that it cannot block on a full pipe.
        Process storescp = new ProcessBuilder("storescp", "-aet", "STORESCP", "-od", received.getPath(), Integer.toString(storePort))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // a destination that is down: the imported series stays pending
            assertEquals("code=OK\nmessage=importing data\n", sService.control("importDicomdir\nFilename=" + ServiceProcess.resource("b2")
                    + "\nSeriesInstanceUid=" + SERIES + "2"));
            File stored = new File(sHome, "data/dicom/" + STUDY + "/" + SERIES + "2" + "/" + SOP + "4.dcm");
            assertTrue(waitUntil(() -> stored.isFile() && new File(stored.getParentFile(), SOP + "4.png").isFile()));
            // decoded from JPEG 2000 into native pixel data
            String dump = DcmtkTestFiles.run(null, "dcmdump", stored.getPath());
            // The (?s) flag lets .* span the dump's lines, so the pattern finds a PixelData
            // element with VR OW and length 2048 anywhere in the dump.
            assertTrue(dump, dump.contains("(0002,0010) UI =LittleEndianExplicit") && dump.matches("(?s).*\\(7fe0,0010\\) OW .*# 2048, 1 PixelData.*"));
            // The service's console output goes to stdout.txt in its home, where the attempt to
            // send to the port with no listener is recorded.
            assertTrue(waitUntil(() -> read("stdout.txt").contains("Store SCU of series " + SERIES + "2 to localhost:")));
            assertEquals("code=OK\nmessage=Store SCU\n", sService.control("storescu"));
            // Nothing arrives, because the configured port still has no listener.
            assertFalse(received(received, SOP + "4"));

            // the setting read again takes the destination that is up; storescu sends what is pending
            sService.writeSetting("storescu.port", Integer.toString(storePort));
            assertEquals("code=OK\nmessage=reloadConfiguration\n", sService.control("reloadConfiguration"));
            assertEquals("code=OK\nmessage=Store SCU\n", sService.control("storescu"));
            // Polls, because sending continues after the control reply.
            assertTrue(waitUntil(() -> received(received, SOP + "4")));

            // with the destination up, an import is sent on its own
            sService.control("importDicomdir\nFilename=" + ServiceProcess.resource("a1") + "\nSeriesInstanceUid=" + SERIES + "1");
            // No storescu message is sent here, so the import alone triggers the sending.
            assertTrue(waitUntil(() -> received(received, SOP + "1")));
        } finally {
            // storescp is stopped and awaited even when an assertion fails, so it does not outlive
            // the test.
            storescp.destroy();
            storescp.waitFor();
        }
    }

    @Test
    public void hostProgramsAreRunAndTheirAbsenceAnsweredWithError() throws Exception {
        // The monitor has run the script written before start-up, with the home folder as its only
        // argument.
        assertTrue(waitUntil(() -> new File(sHome, "uninstalled.txt").isFile()));
        assertEquals(sHome.getPath(), read("uninstalled.txt"));

        File wrapper = script("wrapper.exe", "echo \"$@\" > " + sHome + "/wrapper.txt");
        // uninstall runs wrapper.exe with -r wrapper.conf. Once the script is deleted, the same
        // message is answered with an error.
        assertEquals("code=OK\nmessage=uninstall\n", sService.control("uninstall"));
        assertEquals("-r wrapper.conf", read("wrapper.txt"));
        assertTrue(wrapper.delete());
        assertEquals("code=ERROR\nmessage=unable to uninstall\n", sService.control("uninstall"));

        File restarter = script("DicomServiceRestarter.exe", "pwd > " + sHome + "/restarter.txt");
        // The reply comes first and the restarter runs afterwards. The restarter writes its
        // working directory, which is compared with the home below.
        assertEquals("code=OK\nmessage=restarting later\n", sService.control("reinstallLater"));
        assertTrue(waitUntil(() -> new File(sHome, "restarter.txt").isFile()));
        // it ran from a temporary copy
        assertNotEquals(sHome.getCanonicalPath(), new File(read("restarter.txt")).getCanonicalPath());
        assertTrue(restarter.delete());
        assertEquals("code=ERROR\nmessage=unable to restart later\n", sService.control("reinstallLater"));
    }

    @Test
    public void shutdownAndRestartReplyThenExitWithTheirStatus() throws Exception {
        // Each case starts its own service in a fresh folder, apart from the shared one, because
        // both messages end the program.
        File home = sTemp.newFolder();
        String[][] cases = {{"shutdown", "shutting down", "0"}, {"restart", "restarting", "2"}};
        for (String[] exit : cases) {
            Properties settings = new Properties();
            settings.setProperty("dicom.port", Integer.toString(ServiceProcess.freePort()));
            ServiceProcess service = ServiceProcess.start(home, settings);
            assertTrue(service.awaitRunning());
            assertEquals("code=OK\nmessage=" + exit[1] + "\n", service.control(exit[0]));
            // waitFor gives the program's exit status: 0 after shutdown and 2 after restart.
            assertEquals(Integer.parseInt(exit[2]), service.waitFor());
        }
        // without the uninstaller the monitor only logs
        String log = new String(Files.readAllBytes(new File(home, "stdout.txt").toPath()), StandardCharsets.UTF_8);
        // This home has no DicomServiceUninstall.exe, so stdout.txt records that the uninstall was
        // skipped.
        assertTrue(log, log.contains("DicomServiceUninstall.exe not found. Not performing uninstall."));
    }

    /**
     * Whether storescp stored the SOP instance (as MODALITY.SOP).
     */
    private static boolean received(File dir, String sop) {
        // list gives null if the folder cannot be read, and that counts as not received.
        String[] names = dir.list();
        // Only the ".<sop>" ending is matched, so the part of the name before it may be anything.
        return names != null && java.util.Arrays.stream(names).anyMatch(name -> name.endsWith("." + sop));
    }

    /**
     * Returns the text after the first line starting with "key=", or null when no line has that
     * key. For example, with "startupTime=12" and key startupTime, it gives "12".
     */
    private static String value(String reply, String key) {
        for (String line : reply.split("\n")) {
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1);
            }
        }
        return null;
    }

    /**
     * Writes a shell script with the given command as its body and makes it executable, so that
     * the service can start it by its .exe name.
     */
    private static File script(String name, String command) throws IOException {
        File script = new File(sHome, name);
        Files.write(script.toPath(), ("#!/bin/sh\n" + command + "\n").getBytes(StandardCharsets.UTF_8));
        script.setExecutable(true);
        return script;
    }

    private static String read(String name) throws IOException {
        // trim removes the newline that echo and pwd add, so the content can be compared exactly.
        return new String(Files.readAllBytes(new File(sHome, name).toPath()), StandardCharsets.UTF_8).trim();
    }
}
