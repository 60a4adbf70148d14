/*
 * Tests Notifier four ways. Its main method runs in a separate JVM, and the printed notifications
 * are matched in order. The remote notifier posts form fields to a local HttpServer after one
 * failed delivery. The null notifier's Prometheus counters are checked. getContext and getMessage
 * are checked for how they shorten stack traces.
 */
package Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.syrobex.lib.dicomtools.DcmtkTestFiles;
import com.syrobex.viewer.dicomscp.ServiceProcess;

import io.prometheus.client.CollectorRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NotifierTest {

    @Test
    public void mainPrintsItsNotificationsOnceOnlyAndTheExitMessage() throws Exception {
        // Notification.Notifier runs in a new JVM with this test's class path. DcmtkTestFiles.run
        // returns its output with standard error merged in, and fails the test unless it exits
        // with 0.
        final String out = DcmtkTestFiles.run(null, System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "-cp", System.getProperty("java.class.path"), "Notification.Notifier");

        final String[] expected = {"Testing...!",
                "[MESSAGE] subsystem=TEST_JAVA", "type=SECURITY id=DEFAULT_NOTIFICATION_ID",
                "description=Description; This is a long hints message.\n\tPlease be sure",
                "[MAJOR] subsystem=TEST_JAVA", "description=New Description for Major",
                "[MAJOR] subsystem=TEST_JAVA", "description=Another Description for Major",
                "description=New notification system without hints",
                "label=deleted study success=true patientId=PAT123 studyInstanceUid=1.2.3.4.5.66666.7777"
                        + " seriesInstanceUid=SerInsUID deviceModality=devmod1 deviceEntity=devmod2",
                "description=[UNIQUE] This is the only one that will show up [key: UNIQUE_KEY_AE_TITLE]",
                "description=Hello this is a test with no hints",
                "description=Hello this is another test with no hints",
                "type=INFORMATION id=DEFAULT_NOTIFICATION_ID transferMode=NORMAL description=Application exiting.\n"};
        // at moves past each part that is found, so every part must come after the one before it;
        // text between parts is allowed.
        int at = 0;
        for (final String part : expected) {
            final int found = out.indexOf(part, at);
            assertTrue("missing in order: " + part + "\n" + out, found >= 0);
            at = found + part.length();
        }
        // The last expected part must end exactly at the end of the output, so nothing may be
        // printed after the exit message.
        assertEquals(out.length(), at);
        // With limit -1 the trailing empty pieces are kept, so the number of pieces minus one
        // counts the occurrences, even one at the very end.
        assertEquals(1, out.split("\\[UNIQUE\\]", -1).length - 1);
        assertFalse(out.contains("won't show"));
        int notifications = 0;
        // Every line that starts with "[" is taken as a notification header; nine are expected,
        // each with subsystem and host.
        for (final String line : out.split("\n")) {
            if (line.startsWith("[")) {
                assertTrue(line, line.contains("] subsystem=TEST_JAVA host="));
                notifications++;
            }
        }
        assertEquals(9, notifications);
    }

    @Test
    public void remoteNotifierPostsFormFieldsAndGoesOnAfterADownServer() throws Exception {
        // Nothing listens on this port yet, so the first notification must fail to be delivered.
        final int port = ServiceProcess.freePort();
        final Notifier notifier = Notifier.createRemoteNotifier("SUB", "P1", "A1",
                new URL("http://127.0.0.1:" + port + "/notify"));
        final PrintStream err = System.err;
        final ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        HttpServer server = null;
        try {
            // Standard error is swapped so the failure report can be awaited; the finally block
            // puts the original back.
            System.setErr(new PrintStream(errBytes, true));
            notifier.notifyCritical("lost while down", NotificationType.SECURITY, "ID0");
            // The report may appear after notifyCritical returns, so the test polls for it instead
            // of checking at once.
            assertTrue(ServiceProcess.waitUntil(() -> errBytes.toString().contains("not delivered")));

            final BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
            // The server starts on the same port only after the failure, which shows that the
            // notifier still delivers later notifications.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/notify", exchange -> {
                final String body = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                        + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // 204 with length -1 sends no response body.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                bodies.add(body);
            });
            server.start();

            // The &, the = and the newline in the description only survive if the value is
            // form-encoded and decoded again below.
            notifier.notifyMajor("disk & more = full\nnow", NotificationType.INFORMATION, "ID1");
            final String request = bodies.poll(20, TimeUnit.SECONDS);
            assertNotNull(request);
            assertTrue(request, request.startsWith("POST application/x-www-form-urlencoded"));
            final Map<String, String> fields = new HashMap<String, String>();
            // request is "method content-type body". A form-encoded body has no raw spaces,
            // because a space becomes "+", so the last space comes right before the body.
            for (final String pair : request.substring(request.lastIndexOf(' ') + 1).split("&")) {
                final String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            assertEquals("MAJOR", fields.get("severity"));
            assertEquals("SUB", fields.get("subsystem"));
            assertEquals("localhost", fields.get("host"));
            assertEquals("P1", fields.get("pacsVersion"));
            assertEquals("A1", fields.get("appVersion"));
            assertEquals("INFORMATION", fields.get("type"));
            assertEquals("ID1", fields.get("id"));
            assertEquals("disk & more = full\nnow", fields.get("description"));
        } finally {
            System.setErr(err);
            notifier.close();
            if (server != null) {
                server.stop(0);
            }
        }
    }

    @Test
    public void nullNotifierCountsWrittenAndSuppressed() {
        final Notifier notifier = Notifier.createNullNotifier();
        // The default registry is shared across the JVM, so the counts are read first and only the
        // differences are checked.
        final double written = count("MAJOR", "written");
        final double suppressed = count("MAJOR", "suppressed");
        notifier.notifyMajor("one", NotificationType.INFORMATION, null);
        notifier.notifyMajorOnlyOnce("KEY", "two", NotificationType.INFORMATION, null);
        // The second call with the same key "KEY" is suppressed. Together: written grows by 2
        // ("one", "two") and suppressed by 1 ("three").
        notifier.notifyMajorOnlyOnce("KEY", "three", NotificationType.INFORMATION, null);
        notifier.notifyApplicationData("t", "d");
        assertEquals(written + 2, count("MAJOR", "written"), 0);
        assertEquals(suppressed + 1, count("MAJOR", "suppressed"), 0);
    }

    private static double count(final String severity, final String fate) {
        final Double value = CollectorRegistry.defaultRegistry.getSampleValue("ims_notifications_issued_total",
                new String[] {"severity", "subsystem", "notifyid", "fate"},
                new String[] {severity, "MISSING", "MISSING", fate});
        return value == null ? 0 : value;
    }

    @Test
    public void contextKeepsHeadSkipsPlatformRunsAndCountsTheRest() {
        // Frames 3-7 are platform frames: head 0-2, a marker for 5, a window of 8-14, 5 remaining.
        Throwable t = withFrames(20, 3, 7, false);
        // Head frames 0-2; the platform run 3-7 becomes one marker for 5 frames; then a window of
        // 8-14, seven frames; frames 15-19 are counted as 5 remaining.
        assertEquals(lines(t, 0, 2) + "[... skipped 5 stack frames of java/sun code ...]\n" + lines(t, 8, 14)
                + "[... skipped 5 remaining stack frames ...]\n", Notifier.getContext(t));

        // A run of two gets no marker: frames 3-11 follow the head.
        t = withFrames(20, 3, 4, false);
        // Frames 0-11 are printed, twelve in all, so 20 - 12 = 8 are counted as remaining.
        assertEquals(lines(t, 0, 11) + "[... skipped 8 remaining stack frames ...]\n", Notifier.getContext(t));

        // A native top frame adds a fourth head frame; a short trace has nothing remaining.
        t = withFrames(6, -1, -1, true);
        // All six frames are printed.
        assertEquals(lines(t, 0, 5), Notifier.getContext(t));

        assertEquals("(no stack trace)\n", Notifier.getContext(withFrames(0, -1, -1, false)));
        t = withFrames(3, -1, -1, false);
        // The text, then "(user:bob)" with the throwable's message (null here), then its frames.
        assertEquals("why\n(user:bob) null\n" + lines(t, 0, 2), Notifier.getMessage("why", "bob", t));
    }

    /**
     * Builds a throwable with made-up frames. Frames from firstPlatform to lastPlatform get class
     * names starting "java.lang."; -1 for both means none. With nativeTop, frame 0 has no file and
     * line -2, which StackTraceElement prints as a native method.
     */
    private static Throwable withFrames(final int count, final int firstPlatform, final int lastPlatform,
                                        final boolean nativeTop) {
        final StackTraceElement[] frames = new StackTraceElement[count];
        for (int i = 0; i < count; i++) {
            final boolean top = nativeTop && i == 0;
            frames[i] = new StackTraceElement((i >= firstPlatform && i <= lastPlatform ? "java.lang.C" : "app.C") + i,
                    "m", top ? null : "C.java", top ? -2 : i + 1);
        }
        final Throwable throwable = new Throwable();
        throwable.setStackTrace(frames);
        return throwable;
    }

    /**
     * Gives frames from through to, both included, each in StackTraceElement.toString form with a
     * newline, the form getContext is expected to print.
     */
    private static String lines(final Throwable throwable, final int from, final int to) {
        final StringBuilder sb = new StringBuilder();
        for (int i = from; i <= to; i++) {
            sb.append(throwable.getStackTrace()[i]).append('\n');
        }
        return sb.toString();
    }
}
