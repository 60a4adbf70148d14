/*
 * Runs the DICOM receiving service as a single process. main loads the settings, sets up the
 * global log, and starts SignalThread, a DiskCleanThread and an UninstallMonitorThread. It then
 * binds the loopback control port and spends the rest of its life in the DICOM accept loop.
 * Control connections are served on their own daemon threads through handleControlRequest, which
 * hands each parsed message to DicomServiceMessageExecutor. The shared static state is the
 * background task scheduler, the startup time and the listener status. Settings are read from
 * DataDirConfig at each use, so a reloadConfiguration takes effect on the next read.
 */
package com.syrobex.viewer.dicomscp;

import LoadBuild.PacsVersion;

import Notification.NotificationType;
import Notification.Notifier;

import com.syrobex.lib.logging.Debug;
import com.syrobex.lib.logging.DebugManager;
import com.syrobex.tools.lib.SystemUtilities;
import com.syrobex.tools.lib.backgroundthread.BackgroundTaskScheduler;
import com.syrobex.viewer.control.ControlProtocolResponseMessage;
import com.syrobex.viewer.control.MessageMapUtils;
import com.syrobex.viewer.dicomstorage.DataDirConfig;
import com.syrobex.viewer.dicomstorage.DiskCleanThread;
import com.syrobex.viewer.dicomstorage.database.DicomStorageRepository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The DICOM service: receives DICOM objects into local storage and answers the control protocol.
 * Start it as {@code java -Ddicomscp.home=DIR com.syrobex.viewer.dicomscp.DicomScp}; its settings
 * are read from DIR/dicomscp.properties.
 */
public class DicomScp {

    /**
     * Written only by the DICOM accept loop and read through getDicomScpServerStatus. It moves
     * from STARTING to RUNNING once the port is bound, and between RUNNING and ERROR as listening
     * fails and is retried.
     */
    public enum DicomScpServerStatus {
        /** Started, not yet listening for DICOM associations. */
        STARTING,
        /** Listening for DICOM associations. */
        RUNNING,
        /** The DICOM port cannot be listened on; tried again every LISTEN_RETRY_MILLIS. */
        ERROR
    }

    private static final String APPLICATION_NAME = "DicomScp";
    private static final String LOG_FILE_NAME = "DicomScp.log";
    /**
     * Default for log.rotate.bytes: 10 * 1024 * 1024 = 10485760 bytes, so a log of exactly that
     * size is already rotated.
     */
    private static final long DEFAULT_LOG_ROTATE_BYTES = 10L * 1024 * 1024;
    /**
     * Wait between attempts to listen on dicom.port after a failed bind or accept.
     */
    private static final long LISTEN_RETRY_MILLIS = 10000;
    /**
     * Read timeout of a control connection: a client that sends nothing for 60 s has its
     * connection dropped by serveControlConnection.
     */
    private static final int CONTROL_READ_TIMEOUT_MILLIS = 60000;

    /**
     * One scheduler for the whole process; RenameRequest reschedules itself on it through
     * getBackgroundTaskScheduler.
     */
    private static final BackgroundTaskScheduler mBackgroundTaskScheduler = new BackgroundTaskScheduler("BackgroundTaskThread");
    /**
     * Volatile because main sets it again on one thread while callers of getServiceStartupTime may
     * read it on others; the initializer covers reads that happen before main runs.
     */
    private static volatile long mServiceStartupTime = System.currentTimeMillis();
    /**
     * Volatile so that threads answering control requests see the accept loop's latest status
     * without locking.
     */
    private static volatile DicomScpServerStatus mServerStatus = DicomScpServerStatus.STARTING;

    private DicomScp() {
    }

    /**
     * Order matters here. The configuration is loaded before the log so that log.dir is known, and
     * the missing-configuration warning waits until the log exists. The main thread never returns
     * from runDicomListener except on interruption, and it is what keeps the process alive, since
     * the control and signal threads are daemons.
     */
    public static void main(String[] args) {
        mServiceStartupTime = System.currentTimeMillis();
        boolean configured = reloadConfiguration();
        Debug debug = initializeGlobalLog();
        if (!configured) {
            debug.printWarning("No readable configuration file " + DataDirConfig.getConfigFile() + ", using the default settings");
        }
        PacsVersion.setApplicationName(APPLICATION_NAME);
        PacsVersion.printVersion(debug, APPLICATION_NAME);
        Notifier.getInstance(APPLICATION_NAME, PacsVersion.PACS_VERSION, PacsVersion.DICOM_SCP_VERSION);

        // A database that is down does not stop start-up; it is only reported.
        if (!DicomStorageRepository.getInstance().isDatabaseRunning()) {
            notifyMajorOnlyOnce("The local storage database is not running", null, "DICOM_SCP_1");
        }
        new SignalThread().start();
        DiskCleanThread diskCleanThread = new DiskCleanThread(new DiskUsageCleanController());
        diskCleanThread.start();
        new UninstallMonitorThread().start();

        ServerSocket controlSocket;
        // Bound to the loopback address only, so control messages come from this machine alone;
        // the default port is 5001.
        int controlPort = getIntSetting("control.port", 5001);
        try {
            controlSocket = new ServerSocket();
            controlSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), controlPort));
        } catch (IOException e) {
            // Most likely another instance is running; the service wrapper starts this one again.
            notifyMajorOnlyOnce("Unable to listen for control messages on port " + controlPort, e, "DICOM_SCP_2");
            System.exit(1);
            // The return keeps controlSocket definitely assigned for the code below; it is reached
            // only if exit does not end the thread.
            return;
        }
        new ControlListenerThread(controlSocket).start();

        runDicomListener(diskCleanThread);
    }

    /**
     * Accepts DICOM associations for ever, each served by its own DicomServiceThread. While the
     * port cannot be listened on, the status is ERROR and listening is tried again.
     */
    private static void runDicomListener(DiskCleanThread diskCleanThread) {
        while (true) {
            // Read again on every attempt, so a dicom.port changed by a configuration reload is
            // used after the next failure.
            int port = getIntSetting("dicom.port", 5000);
            try (ServerSocket serverSocket = new ServerSocket(port)) {
                // Set only after the port is bound, so STARTING or ERROR means no association can
                // currently be accepted.
                mServerStatus = DicomScpServerStatus.RUNNING;
                DebugManager.getGlobalDefault().printTrace("Listening for DICOM associations on port " + port);
                while (true) {
                    Socket socket = serverSocket.accept();
                    // Checked on each accepted connection, so the log rotates when connections
                    // arrive rather than on a timer.
                    rotateGlobalLogIfNeeded();
                    try {
                        new DicomServiceThread(socket).start();
                    } catch (IOException e) {
                        // The socket is closed here because no thread took it over.
                        notifyMajorOnlyOnce("Unable to serve the connection from " + socket.getInetAddress(), e, "DICOM_SCP_4");
                        socket.close();
                    }
                    // Incoming data uses disk space, so the cleaner checks now rather than at its
                    // next interval.
                    diskCleanThread.wakeupCleaner();
                }
            } catch (IOException e) {
                // A failed accept lands here as well as a failed bind. Try-with-resources has
                // already closed the server socket, so the next loop binds afresh.
                mServerStatus = DicomScpServerStatus.ERROR;
                notifyMajorOnlyOnce("Unable to listen for DICOM associations on port " + port, e, "DICOM_SCP_3");
            }
            // Waits LISTEN_RETRY_MILLIS (10 s) before binding again; an interrupt ends the
            // listener and, with it, main.
            try {
                Thread.sleep(LISTEN_RETRY_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * The global log: log.dir/DicomScp.log (a relative log.dir is taken in the installation
     * directory), or standard output when log.dir is not set.
     */
    private static Debug initializeGlobalLog() {
        String logDir = DataDirConfig.getSetting("log.dir", null);
        String logFile = null;
        if (logDir != null) {
            logFile = new File(DataDirConfig.getInstallationFile(logDir), LOG_FILE_NAME).getPath();
        }
        Debug debug = new Debug(APPLICATION_NAME, logFile, null);
        DebugManager.setGlobalDefault(debug);
        // Rotation is checked at start-up as well as on each accepted connection.
        rotateGlobalLogIfNeeded();
        return debug;
    }

    private static void rotateGlobalLogIfNeeded() {
        Debug debug = DebugManager.getGlobalDefault();
        // An empty filename means the log is not a file, and rotation is skipped.
        if (!debug.getFilename().isEmpty() && needDebugRotation(new File(debug.getFilename()))) {
            debug.moveExistingFile(true);
        }
    }

    /**
     * Reads the configuration file again; false when it is missing or unreadable (the settings
     * held before stay).
     */
    public static boolean reloadConfiguration() {
        return DataDirConfig.reload();
    }

    public static File getInstallationDirectory() {
        return DataDirConfig.getInstallationDirectory();
    }

    public static long getServiceStartupTime() {
        return mServiceStartupTime;
    }

    public static DicomScpServerStatus getDicomScpServerStatus() {
        return mServerStatus;
    }

    public static BackgroundTaskScheduler getBackgroundTaskScheduler() {
        return mBackgroundTaskScheduler;
    }

    /**
     * True when the log file has reached log.rotate.bytes.
     */
    public static boolean needDebugRotation(File logFile) {
        // The limit is read on every call, so a reload changes it, and a missing file or a
        // directory never triggers rotation. With the default, a 10485760-byte log rotates and one
        // a byte smaller does not.
        long maxBytes = getLongSetting("log.rotate.bytes", DEFAULT_LOG_ROTATE_BYTES);
        return logFile.isFile() && logFile.length() >= maxBytes;
    }

    /**
     * Logs the problem and sends a major notification, once per message for the life of the
     * service.
     */
    public static void notifyMajorOnlyOnce(String message, Throwable throwable, String notificationId) {
        String description = message;
        if (throwable != null) {
            DebugManager.getDefault().printException(message, throwable);
            // The notification's description carries the throwable and its context on lines after
            // the message, while the message alone is its first argument.
            description = message + "\n" + throwable + "\n" + Notifier.getContext(throwable);
        } else {
            DebugManager.getDefault().printError(message);
        }
        Notifier.getInstance().notifyMajorOnlyOnce(message, description, NotificationType.INFORMATION, notificationId);
    }

    /**
     * Copies dir/executable to a new temporary folder and starts it there without waiting, so
     * that it may replace or remove the installation it came from.
     */
    public static void runFromTemporaryLocation(File dir, String executable, String[] args) throws IOException {
        // A fresh directory per call, named with the APPLICATION_NAME prefix, so the copies of
        // earlier launches are not overwritten.
        File tempDir = Files.createTempDirectory(APPLICATION_NAME).toFile();
        File copy = new File(tempDir, executable);
        Files.copy(new File(dir, executable).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Failing to set the executable bit is only logged; the launch is still attempted.
        if (!copy.setExecutable(true)) {
            DebugManager.getDefault().printWarning("Unable to make " + copy + " executable");
        }
        List<String> command = new ArrayList<String>();
        command.add(copy.getAbsolutePath());
        // Null args launches the copy with no arguments.
        if (args != null) {
            command.addAll(Arrays.asList(args));
        }
        DebugManager.getDefault().printTrace("Launching " + command + " in " + tempDir);
        // Standard error is merged into standard output and both are discarded, since nothing here
        // reads the child's streams. start returns as soon as the process is launched.
        new ProcessBuilder(command).directory(tempDir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    /**
     * Answers one control request: the message name line, key=value lines (a repeated key gives a
     * list), an empty line. The reply is written by the message's executor.
     */
    @SuppressWarnings("unchecked")
    private static void handleControlRequest(BufferedReader reader, PrintWriter writer) throws IOException {
        // A connection closed before any line is sent gets no reply.
        String messageName = reader.readLine();
        if (messageName == null) {
            return;
        }
        DicomServiceMessageType messageType = DicomServiceMessageType.getMessageType(messageName.trim());
        // Unrecognised names are not rejected here; they go to the executor as UNKNOWN_MESSAGE,
        // like any other message.
        if (messageType == null) {
            messageType = DicomServiceMessageType.UNKNOWN_MESSAGE;
        }
        // Keys keep their arrival order, which the trace line below shows.
        Map body = new LinkedHashMap();
        String line;
        // Stops at the blank line that ends the request or at end of stream. A client that never
        // sends the blank line is cut off by the read timeout.
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            int separator = line.indexOf('=');
            if (separator < 0) {
                DebugManager.getDefault().printWarning("Ignoring control message line without '=': " + line);
                continue;
            }
            // Splits at the first '=', so the line key=a=b gives key and a=b; neither part is
            // trimmed.
            MessageMapUtils.addToMessage(body, line.substring(0, separator), line.substring(separator + 1));
        }
        DebugManager.getDefault().printTrace("Control message " + messageType + " " + body);

        ControlProtocolResponseMessage response;
        try {
            // The writer is passed in because an executor may write its own reply and return null
            // instead of a response.
            response = DicomServiceMessageExecutor.execute(messageType, body, writer);
        } catch (RuntimeException e) {
            DebugManager.getDefault().printException("Error executing control message " + messageType, e);
            // Only runtime failures become an ERROR reply. An IOException goes up to
            // serveControlConnection, which logs it and closes the connection without a reply.
            response = DicomServiceMessageExecutor.createResponseMessage(DicomServiceStatusCode.ERROR, "error executing " + messageType);
        }
        if (response != null) {
            response.printMessage(writer);
        }
        // Flushed here because serveControlConnection closes the socket, not the writer, so
        // anything still buffered in the PrintWriter would be lost.
        writer.flush();
    }

    /**
     * Parses the value as a long and narrows it to int.
     */
    private static int getIntSetting(String key, int defaultValue) {
        return (int) getLongSetting(key, defaultValue);
    }

    private static long getLongSetting(String key, long defaultValue) {
        return getNumberSetting(key, defaultValue, Long::valueOf);
    }

    private static double getDoubleSetting(String key, double defaultValue) {
        return getNumberSetting(key, defaultValue, Double::valueOf);
    }

    /**
     * A missing key and an unparseable value both give defaultValue, the latter with a warning.
     * For example, disk.clean.start=high logs a warning and uses 0.95, and log.rotate.bytes=1.5
     * fails Long.valueOf and uses the default.
     */
    private static <T extends Number> T getNumberSetting(String key, T defaultValue, Function<String, T> parser) {
        String value = DataDirConfig.getSetting(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return parser.apply(value);
        } catch (NumberFormatException e) {
            DebugManager.getDefault().printWarning("Setting " + key + "=" + value + " is not a number, using " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * Cleans while the disk holding the viewer DICOM directory is fuller than disk.clean.start,
     * until it is below disk.clean.stop; series still being received are never removed.
     */
    private static class DiskUsageCleanController implements DiskCleanThread.DiskCleanController {

        @Override
        public boolean needToStartCleaning(File rootDir) {
            // The two thresholds leave a gap: at usage 0.93 with the defaults, neither
            // needToStartCleaning nor needToStopCleaning is true.
            return getDiskUsage(rootDir) > getDoubleSetting("disk.clean.start", 0.95);
        }

        @Override
        public boolean needToStopCleaning(File rootDir) {
            return getDiskUsage(rootDir) < getDoubleSetting("disk.clean.stop", 0.90);
        }

        @Override
        public FilenameFilter getSeriesDirectoryFilter() {
            return new FilenameFilter() {
                @Override
                public boolean accept(File studyDir, String seriesInstanceUid) {
                    // The name passed in is the series directory's name, taken as the series
                    // instance UID; a series the incoming tracker still lists is rejected.
                    return !DicomStorageUpdater.getInstance().getIncomingSeriesTracker().isSeriesIncoming(seriesInstanceUid);
                }
            };
        }

        /**
         * Measured again on every check; nothing is cached between calls.
         */
        private static double getDiskUsage(File rootDir) {
            return SystemUtilities.getDiskUsageFraction(rootDir.getAbsolutePath());
        }
    }

    /**
     * Listens on 127.0.0.1:control.port and answers each connection's request on its own thread.
     */
    private static class ControlListenerThread extends Thread {
        private final ServerSocket mServerSocket;

        ControlListenerThread(ServerSocket serverSocket) {
            super("ControlListenerThread");
            mServerSocket = serverSocket;
            // A daemon, so this thread does not keep the process alive on its own.
            setDaemon(true);
        }

        @Override
        public void run() {
            DebugManager.getGlobalDefault().printTrace("Listening for control messages on port " + mServerSocket.getLocalPort());
            while (true) {
                try {
                    final Socket socket = mServerSocket.accept();
                    // One thread per connection, so a slow or silent client ties up only its own
                    // thread, and while reading only for up to the read timeout.
                    Thread connectionThread = new Thread("ControlConnection") {
                        @Override
                        public void run() {
                            serveControlConnection(socket);
                        }
                    };
                    connectionThread.setDaemon(true);
                    connectionThread.start();
                } catch (Throwable t) {
                    // The notification goes out once per run; the one-second pause keeps a
                    // persistent accept failure from looping without a break.
                    notifyMajorOnlyOnce("Error accepting control connections", t, "DICOM_SCP_5");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        private static void serveControlConnection(Socket socket) {
            try {
                // Set before any read, so readLine in handleControlRequest throws after
                // CONTROL_READ_TIMEOUT_MILLIS of silence instead of blocking forever.
                socket.setSoTimeout(CONTROL_READ_TIMEOUT_MILLIS);
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
                handleControlRequest(reader, writer);
            } catch (Throwable t) {
                // Any failure, the read timeout included, is logged, and the connection is dropped
                // without a reply.
                DebugManager.getGlobalDefault().printException("Error serving control connection", t);
            } finally {
                try {
                    // Closing the socket also closes the reader's and writer's streams, so nothing
                    // else needs closing.
                    socket.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }
}
