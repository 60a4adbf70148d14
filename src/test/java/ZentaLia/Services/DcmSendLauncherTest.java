/*
 * Starts dcmtk's storescp on a free port writing into a temporary folder, and waits until it
 * accepts connections. It then sends two generated DICOM files with DcmSendLauncher and checks
 * both the returned count and the received files. It also checks that an empty file list is
 * refused.
 */
package ZentaLia.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.syrobex.datamodels.dicom.DicomConnectionParameters;
import com.syrobex.lib.dicomtools.DcmtkTestFiles;
import com.syrobex.viewer.dicomscp.ServiceProcess;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sends files with the dcmtk dcmsend program to a dcmtk storescp started on a free port.
 */
public class DcmSendLauncherTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void sendsEveryFileToTheStoreScp() throws Exception {
        File input = mTemp.newFolder("input");
        File received = mTemp.newFolder("received");
        // Both files share study and series but have different SOP instance UIDs, so storescp
        // stores them as two files.
        File first = DcmtkTestFiles.makeDicomFile(new File(input, "test1"), "1.2.3", "1.2.3.1", "1.2.3.1.1", "S1", "A1");
        File second = DcmtkTestFiles.makeDicomFile(new File(input, "Test2"), "1.2.3", "1.2.3.1", "1.2.3.1.2", "S1", "A1");

        int port = ServiceProcess.freePort();
        // storescp's output goes to a log file, so it never blocks on a full, unread pipe.
        Process storescp = new ProcessBuilder("storescp", "-od", received.getPath(), Integer.toString(port))
            .redirectErrorStream(true).redirectOutput(new File(mTemp.getRoot(), "storescp.log")).start();
        try {
            // Polls until a TCP connection to the port succeeds; sending earlier could fail
            // because storescp is not yet listening.
            assertTrue("storescp is not listening on port " + port, ServiceProcess.waitUntil(() -> {
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }));
            DicomConnectionParameters params = new DicomConnectionParameters("127.0.0.1", port, "STORESCP", "TESTSCU");
            // The count 2 means both files fit in one dcmsend run.
            assertEquals(2, DcmSendLauncher.sendFiles(params, ImmutableList.of(first, second)));
            assertEquals(2, received.list().length);
        } finally {
            // In finally, so storescp is stopped even when an assertion fails; the wait is capped
            // at 10 seconds.
            storescp.destroy();
            storescp.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAnEmptyFileList() throws IOException {
        DcmSendLauncher.sendFiles(new DicomConnectionParameters("127.0.0.1", 104, "A", "B"), ImmutableList.of());
    }
}
