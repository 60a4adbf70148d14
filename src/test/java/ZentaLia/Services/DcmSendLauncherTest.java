package ZentaLia.Services;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.syrobex.datamodels.dicom.DicomConnectionParameters;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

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
        File bitmap = new File(input, "image.bmp");
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_3BYTE_BGR);
        image.setRGB(3, 3, 0xFF8040);
        ImageIO.write(image, "bmp", bitmap);
        File first = new File(input, "test1");
        File second = new File(input, "Test2");
        run("img2dcm", "-i", "BMP", bitmap.getPath(), first.getPath());
        run("img2dcm", "-i", "BMP", bitmap.getPath(), second.getPath());

        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        Process storescp = new ProcessBuilder("storescp", "-od", received.getPath(), Integer.toString(port))
            .redirectErrorStream(true).redirectOutput(new File(mTemp.getRoot(), "storescp.log")).start();
        try {
            waitForListener(port);
            DicomConnectionParameters params = new DicomConnectionParameters("127.0.0.1", port, "STORESCP", "TESTSCU");
            assertEquals(2, DcmSendLauncher.sendFiles(params, ImmutableList.of(first, second)));
            assertEquals(2, received.list().length);
        } finally {
            storescp.destroy();
            storescp.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAnEmptyFileList() throws IOException {
        DcmSendLauncher.sendFiles(new DicomConnectionParameters("127.0.0.1", 104, "A", "B"), ImmutableList.of());
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertEquals(String.join(" ", command), 0, process.waitFor());
    }

    private static void waitForListener(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("storescp is not listening on port " + port);
    }
}
