/*
 * Writes leveled, time-stamped log lines to a file or to standard output, filtered by the set of
 * accepted levels. Each line is built outside a lock, then written under a lock shared by all logs
 * on the same file path, or by all console logs, so lines never mix. The file writer opens on the
 * first write, closes on close() or rotation, and reopens on the next write. Per-thread timers add
 * elapsed-time lines at TRACE level.
 */
package com.syrobex.lib.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A debug log. Each printed message is one line "time level component message" (an exception adds
 * its stack trace below), written to the log's file, or to standard output when it has none.
 * The accepted keys are the levels that are printed ({@link #ALWAYS} lines are always printed).
 */
public class Debug {

    public static final String ALWAYS = "ALWAYS";
    public static final String ERROR = "ERROR";
    public static final String WARNING = "WARNING";
    public static final String TRACE = "TRACE";
    public static final String DEBUG = "DEBUG";

    /**
     * Levels printed when no keys are given: everything but DEBUG.
     */
    public static final Set<String> DEFAULT_ACCEPTED_KEYS =
        Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(ERROR, WARNING, TRACE)));

    /**
     * Local time to the millisecond, the first field of each line.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * One lock per log file, so that two logs on the same file never interleave within a line.
     */
    private static final Map<String, Object> FILE_LOCKS = new ConcurrentHashMap<String, Object>();

    /**
     * Volatile, so a new name set by one thread shows in the lines other threads print next.
     */
    private volatile String mComponentName;
    private final String mFilename;
    private final Set<String> mAcceptedKeys;
    /**
     * System.out for console logs, else the object shared for this file's absolute path; it guards
     * mWriter and every write.
     */
    private final Object mLock;
    /**
     * Null until the first write and after close or rotation; only touched under mLock.
     */
    private Writer mWriter;
    /**
     * Timers belong to the thread that starts them, so threads sharing one log do not disturb
     * each other's timings.
     */
    private final ThreadLocal<Map<String, Long>> mTimers = ThreadLocal.withInitial(HashMap::new);

    /**
     * @param componentName name written on each line
     * @param filename the log file, appended to; null or empty for standard output
     * @param acceptedKeys the levels to print (ERROR, WARNING, TRACE, DEBUG); null for
     *            {@link #DEFAULT_ACCEPTED_KEYS}
     */
    public Debug(String componentName, String filename, Set<String> acceptedKeys) {
        mComponentName = componentName;
        // Null becomes empty, so every later check is a single isEmpty().
        mFilename = filename == null ? "" : filename;
        // Copied, so changing the caller's set later has no effect on this log.
        mAcceptedKeys = acceptedKeys == null ? DEFAULT_ACCEPTED_KEYS
            : Collections.unmodifiableSet(new LinkedHashSet<String>(acceptedKeys));
        // Relative names resolve against the working directory, so two logs given the same file
        // name share one lock object.
        mLock = mFilename.isEmpty() ? System.out : FILE_LOCKS.computeIfAbsent(
            new File(mFilename).getAbsolutePath(), k -> new Object());
    }

    public String getComponentName() {
        return mComponentName;
    }

    public void setComponentName(String componentName) {
        mComponentName = componentName;
    }

    /**
     * @return the log file's name, or an empty string when the log writes to standard output
     */
    public String getFilename() {
        return mFilename;
    }

    public Set<String> getAcceptedKeys() {
        return mAcceptedKeys;
    }

    public boolean canPrintDebug() {
        return mAcceptedKeys.contains(DEBUG);
    }

    public boolean canPrintTrace() {
        return mAcceptedKeys.contains(TRACE);
    }

    public void printAlways(String comment) {
        // ALWAYS skips the accepted-keys check because it calls write directly.
        write(ALWAYS, mComponentName, comment, null);
    }

    public void printAlways(String component, String comment) {
        write(ALWAYS, component, comment, null);
    }

    public boolean printError(String comment) {
        return print(ERROR, mComponentName, comment);
    }

    public boolean printWarning(String comment) {
        return print(WARNING, mComponentName, comment);
    }

    public boolean printTrace(String comment) {
        return print(TRACE, mComponentName, comment);
    }

    public boolean printDebug(String comment) {
        return print(DEBUG, mComponentName, comment);
    }

    public boolean printDebug(String component, String comment) {
        return print(DEBUG, component, comment);
    }

    /**
     * Prints the comment and the exception's stack trace at ERROR level (ALWAYS when errors are
     * not accepted, so an exception is never lost).
     */
    public void printException(String comment, Throwable exception) {
        String level = mAcceptedKeys.contains(ERROR) ? ERROR : ALWAYS;
        write(level, mComponentName, comment, exception);
    }

    /**
     * Starts (or restarts) the calling thread's timer under the key.
     */
    public void startTimer(String key) {
        // A second start under the same key replaces the first start time.
        mTimers.get().put(key, System.nanoTime());
    }

    /**
     * Starts the timer and prints the message at TRACE level.
     */
    public void startTimer(String key, String message) {
        startTimer(key);
        printTrace(message);
    }

    /**
     * Prints "message: N ms" at TRACE level, N being the time since the calling thread started
     * the key's timer; the message alone when no such timer was started.
     */
    public boolean printElapsedTime(String key, String message) {
        Long start = mTimers.get().get(key);
        if (start == null) {
            return printTrace(message);
        }
        // Nanoseconds are divided down and truncated: 2,700,000 ns prints as 2 ms.
        return printTrace(message + ": " + (System.nanoTime() - start) / 1000000L + " ms");
    }

    /**
     * @return a log with this one's component and keys that writes to its own file, named after
     *         the identity (characters unfit for a file name become '_') with ".log", in this
     *         log's directory; on standard output when this log writes there
     */
    public Debug getIdentifiedDebug(String identity) {
        if (mFilename.isEmpty()) {
            // A console log has no directory to put a new file in, so the copy also prints to
            // standard output.
            return new Debug(mComponentName, null, mAcceptedKeys);
        }
        // A null or empty identity becomes unknown; e.g. "CT/01 a" gives CT_01_a.log.
        String name = (identity == null || identity.isEmpty() ? "unknown" : identity).replaceAll("[^A-Za-z0-9._-]", "_");
        File dir = new File(mFilename).getAbsoluteFile().getParentFile();
        return new Debug(mComponentName, new File(dir, name + ".log").getPath(), mAcceptedKeys);
    }

    /**
     * Moves the log file aside to FILE.1 (rotation); the next line starts a new file.
     *
     * @param replaceExisting when true an earlier FILE.1 is replaced; when false the file goes to
     *            FILE.N with the first N that is free
     * @return true when the file was moved
     */
    public boolean moveExistingFile(boolean replaceExisting) {
        if (mFilename.isEmpty()) {
            return false;
        }
        // Held across close and move, so no concurrent write reopens the file halfway through.
        synchronized (mLock) {
            closeWriter();
            File file = new File(mFilename);
            if (!file.exists()) {
                return false;
            }
            File target = new File(mFilename + ".1");
            // With FILE.1 and FILE.2 present and no replacing, the loop stops at FILE.3. With
            // replacing it never runs, and FILE.1 is the target.
            for (int n = 2; !replaceExisting && target.exists(); n++) {
                target = new File(mFilename + "." + n);
            }
            try {
                Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (IOException e) {
                // The file stays where it was; the writer is already closed, so the next write
                // reopens it.
                return false;
            }
        }
    }

    /**
     * Closes the file; a later print opens it again.
     */
    public void close() {
        synchronized (mLock) {
            closeWriter();
        }
    }

    private boolean print(String level, String component, String comment) {
        if (!mAcceptedKeys.contains(level)) {
            // Unaccepted levels are dropped without formatting, and false tells the caller nothing
            // was printed.
            return false;
        }
        write(level, component, comment, null);
        return true;
    }

    private void write(String level, String component, String comment, Throwable exception) {
        // The line and stack trace are built before the lock is taken, so formatting never holds
        // it.
        StringBuilder line = new StringBuilder();
        line.append(TIME_FORMAT.format(LocalDateTime.now()))
            .append(' ').append(level).append(' ').append(component).append(' ').append(comment)
            .append(System.lineSeparator());
        if (exception != null) {
            StringWriter trace = new StringWriter();
            exception.printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        synchronized (mLock) {
            if (mFilename.isEmpty()) {
                System.out.print(line);
                // Flushed per line, as file lines are, so output appears in order even if the
                // process stops.
                System.out.flush();
                return;
            }
            try {
                if (mWriter == null) {
                    // Missing directories are created before the file is opened for appending.
                    File parent = new File(mFilename).getAbsoluteFile().getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    mWriter = new OutputStreamWriter(new FileOutputStream(mFilename, true), StandardCharsets.UTF_8);
                }
                mWriter.write(line.toString());
                mWriter.flush();
            } catch (IOException e) {
                // On a failed open or write, the writer is dropped so the next line tries to
                // reopen it. This line goes to standard output rather than being lost.
                closeWriter();
                System.out.print(line);
            }
        }
    }

    private void closeWriter() {
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException e) {
                // nothing more to do
            }
            // Cleared even when close fails, so the next write opens a new writer.
            mWriter = null;
        }
    }
}
