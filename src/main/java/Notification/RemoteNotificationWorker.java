/*
 * Consumes the shared WorkQueue on its own daemon thread. Each notification it takes becomes a
 * UTF-8 form body built from getFields and is posted once; a non-2xx status or an I/O failure is
 * logged to standard error without retry. The loop ends when take returns null, that is, after
 * close once the queue is drained, or when the thread is interrupted.
 */
package Notification;

import DataStructures.WorkQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Takes notifications from the queue and POSTs each one's fields, form-encoded, to the URL. A
 * failed post is reported on standard error and the worker goes on with the next notification.
 * It is a daemon thread; it ends when the queue is closed and empty.
 */
public class RemoteNotificationWorker extends Thread {
    /**
     * Applied separately to connecting and to reading the response.
     */
    private static final int TIMEOUT_MS = 10000;

    private final URL mUrl;

    private final WorkQueue mQueue;

    public RemoteNotificationWorker(final URL url, final WorkQueue queue) {
        super("RemoteNotificationWorker");
        setDaemon(true);
        mUrl = url;
        mQueue = queue;
    }

    @Override
    public void run() {
        Object item;
        while ((item = mQueue.take()) != null) {
            final Notification notification = (Notification) item;
            try {
                post(notification);
            } catch (final IOException e) {
                System.err.println("Notification not delivered to " + mUrl + " (" + e + "): " + notification);
            }
        }
    }

    private void post(final Notification notification) throws IOException {
        final byte[] body = encode(notification.getFields()).getBytes(StandardCharsets.UTF_8);
        final HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body length is known in advance, so the body is streamed with a Content-Length
            // header instead of being buffered by the connection.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            final int status = connection.getResponseCode();
            // For error statuses the body is on the error stream, which may be null; either way
            // the body is read and discarded.
            final InputStream in = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                in.readAllBytes();
                in.close();
            }
            // Only a 2xx status counts as delivered; a 302 answer, for example, ends as an
            // IOException "HTTP status 302".
            if ((status < 200) || (status >= 300)) {
                throw new IOException("HTTP status " + status);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(final Map<String, String> fields) {
        final StringBuilder sb = new StringBuilder();
        for (final Map.Entry<String, String> field : fields.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A null value is sent as empty, giving id= for example; URLEncoder turns spaces into
            // '+', so "disk full" becomes disk+full.
            final String value = (field.getValue() == null) ? "" : field.getValue();
            sb.append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
