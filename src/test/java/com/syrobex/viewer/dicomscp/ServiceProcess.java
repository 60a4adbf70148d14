/*
 * Runs DicomScp in a child JVM for tests in the order start, awaitRunning, then control or
 * writeSetting, and finally stop or waitFor. The Properties object is shared with the caller.
 * start adds control.port to it, control reads the port back from it, and writeSetting changes one
 * key and rewrites the whole set into the home. waitUntil polls a condition for about 30 seconds
 * and is also used by tests that never start a process.
 */
package com.syrobex.viewer.dicomscp;

import com.syrobex.viewer.dicomstorage.StorageTestHome;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * The service started as a program in a child JVM for the tests: its home (dicomscp.home) holds the
 * dicomscp.properties written from its settings and stdout.txt with its output; it is asked over its control port.
 * freePort and waitUntil serve every test.
 */
public final class ServiceProcess {

    private final File mHome;
    /**
     * The caller's own Properties, so the port added by start and changes from writeSetting are
     * visible to the caller too.
     */
    private final Properties mSettings;
    private final Process mProcess;

    private ServiceProcess(File home, Properties settings, Process process) {
        mHome = home;
        mSettings = settings;
        mProcess = process;
    }

    /**
     * Writes the settings, with a free control port added, into home and starts the service there with the
     * class path of this JVM; its output is appended to stdout.txt. It does not wait: see {@link #awaitRunning()}.
     */
    static ServiceProcess start(File home, Properties settings) throws IOException {
        // Chosen before the settings are written, so the child reads it from dicomscp.properties.
        settings.setProperty("control.port", Integer.toString(freePort()));
        StorageTestHome.writeSettings(home, settings);
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Uses the java executable of java.home and this JVM's class path, so the child runs the
        // same classes; the kdu path is absolute so it does not depend on the working directory.
        // Stderr is merged into stdout, and output is appended, so several starts in one home
        // accumulate in stdout.txt.
        Process process = new ProcessBuilder(java, "-Ddicomscp.home=" + home, "-Dkdu_expand_path=" + new File("stubs/kdu_expand").getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), DicomScp.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(home, "stdout.txt"))).start();
        return new ServiceProcess(home, settings, process);
    }

    /**
     * Asks for the status until the service tells it is running.
     */
    boolean awaitRunning() throws Exception {
        // While the port is not open yet, control returns "", so the check is false and polling
        // continues instead of failing.
        return waitUntil(() -> control("status").contains("DicomScpServerStatus=RUNNING"));
    }

    /**
     * Sends one request (its name and body lines, with no line end after the last) to the control port and
     * returns the reply up to its empty line, each line ended by a line feed; "" when the port cannot be reached.
     */
    String control(String request) {
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(mSettings.getProperty("control.port")))) {
            // The two line feeds end the last request line and add the empty line that ends the
            // request.
            socket.getOutputStream().write((request + "\n\n").getBytes(StandardCharsets.UTF_8));
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder reply = new StringBuilder();
            // Stops at the empty line or at the end of the stream, whichever comes first; readLine
            // drops each line's terminator, so the terminator is added back.
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                reply.append(line).append('\n');
            }
            return reply.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Changes one setting and writes all of them into the home again (the service reads them when told to).
     */
    void writeSetting(String key, String value) throws IOException {
        mSettings.setProperty(key, value);
        StorageTestHome.writeSettings(mHome, mSettings);
    }

    /**
     * Waits for the service to end by itself and returns its exit status.
     */
    int waitFor() throws InterruptedException {
        return mProcess.waitFor();
    }

    /**
     * Ends the service and waits until it has ended.
     */
    void stop() throws InterruptedException {
        mProcess.destroy();
        // Waiting after destroy means the process has ended before the caller reuses its home.
        mProcess.waitFor();
    }

    public static int freePort() throws IOException {
        // Port 0 makes the system choose a port; the socket is closed on return, so the port is
        // free but not held for the caller.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /**
     * The test file /dicomscp/NAME.dcm.
     */
    static File resource(String name) throws URISyntaxException {
        // Works only while the resource is a plain file on the class path, since a File can be
        // made only from a file URI.
        return new File(ServiceProcess.class.getResource("/dicomscp/" + name + ".dcm").toURI());
    }

    /**
     * Checks the condition every 100 ms, at most 300 times, until it holds.
     */
    public static boolean waitUntil(Callable<Boolean> condition) throws Exception {
        // 300 tries 100 ms apart is about 30 seconds plus the time the checks take; an exception
        // from the condition ends the wait by propagating.
        for (int i = 0; i < 300; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
