/*
 * Start the thread as soon as the stream exists. It ends at the end of the stream or on a read
 * error, and closes the stream either way, because the reader is a try-with-resources.
 */
package StreamUtilities;

import com.syrobex.lib.logging.Debug;
import com.syrobex.lib.logging.DebugManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * A daemon thread that drains a stream (a launched program's output) line by line, so that the
 * program never blocks on a full pipe. Each line goes to the Logger, or, when it is null, to the
 * debug log of the thread that created the gobbler, prefixed with the gobbler's name.
 */
public class StreamGobbler extends Thread {
    private final InputStream mInput;
    private final String mName;
    private final Logger mLogger;
    private final Debug mDebug;

    public StreamGobbler(InputStream input, String name, Logger logger) {
        super("StreamGobbler " + name);
        setDaemon(true);
        mInput = input;
        mName = name;
        mLogger = logger;
        // Captured here, on the creating thread, and not in run, which executes on the gobbler's
        // own thread.
        mDebug = DebugManager.getDefault();
    }

    @Override
    public void run() {
        // Decoded with the platform default charset, so non-ASCII output can read differently on
        // different machines.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(mInput, Charset.defaultCharset()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (mLogger != null) {
                    mLogger.log(line);
                } else {
                    mDebug.printTrace(mName + ": " + line);
                }
            }
        } catch (IOException e) {
            // the stream closed under us: the program ended
        }
    }
}
