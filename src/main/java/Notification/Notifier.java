/*
 * Issues severity-tagged notifications for one subsystem, hands each to a pluggable
 * NotificationSender, and counts them in a shared Prometheus counter. A process-wide instance is
 * created lazily by the synchronized getInstance methods. The create* factories build notifiers
 * with a local, remote, custom or null sender, and a sender must be set before any send or close.
 * The notify* methods funnel into notify, which counts and then sends; the OnlyOnce variants
 * remember keys, so repeats are only counted as suppressed. Static helpers format an exception
 * message and a trimmed stack trace for notification text.
 */
package Notification;

import DataStructures.WorkQueue;

import com.syrobex.lib.net.LocalHost;

import io.prometheus.client.Counter;

import java.net.URL;
import java.util.Hashtable;

public class Notifier implements NotifierApi {
    public static final String UNKNOWN_APPLICATION_VERSION = "UNKNOWN_APPLICATION_VERSION";

    public static final String UNKNOWN_PACS_VERSION = "UNKNOWN_PACS_VERSION";

    private static final int NOTIFICATION_QUEUE_SIZE = 10;

    /**
     * Shared by both getInstance overloads and replaced by setInstance; all three synchronize on
     * the class.
     */
    private static Notifier mInstance = null;

    /**
     * Keys already reported by notifyOnlyOnce. Only membership matters, and the stored value is
     * always 1. No entry is removed here, so each key is reported once per instance.
     */
    private final Hashtable<String, Integer> mUniqueKeys = new Hashtable<String, Integer>();

    private String mSubsystem;

    private String mPacsVersion;

    private String mAppVersion;

    private String mHostname;

    private NotificationSender mSender;

    /**
     * Static, so every Notifier instance adds to the same series. The fate label is written for
     * sent notifications and suppressed for repeated once-only keys.
     */
    private static final Counter mIssuedCounter = Counter.build()
            .name("ims_notifications_issued_total")
            .help("number of notifications issued (only those with fate=written were sent)")
            .labelNames("severity", "subsystem", "notifyid", "fate").register();

    /**
     * Only the first call creates the instance. Later calls ignore their arguments and return the
     * existing notifier, so its subsystem and versions come from whichever caller got there first.
     */
    public static synchronized Notifier getInstance(final String subsystem, final String pacsVersion,
                                                    final String appVersion) {
        if (mInstance == null) {
            setInstance(createLocalNotifier(subsystem, pacsVersion, appVersion));
        }
        return mInstance;
    }

    public static synchronized void setInstance(final Notifier notifier) {
        mInstance = notifier;
    }

    /**
     * With no instance yet, falls back to a local notifier tagged UNKNOWN_SUBSYSTEM with the two
     * unknown version constants.
     */
    public static synchronized Notifier getInstance() {
        if (mInstance == null) {
            setInstance(createLocalNotifier("UNKNOWN_SUBSYSTEM", UNKNOWN_PACS_VERSION, UNKNOWN_APPLICATION_VERSION));
        }

        return mInstance;
    }

    public static Notifier createLocalNotifier(final String subsystem, final String pacsVersion,
                                               final String appVersion) {
        final Notifier notifier = new Notifier(LocalHost.getLongName(), subsystem, pacsVersion, appVersion);
        notifier.setNotificationSender(new LocalNotificationSender());

        return notifier;
    }

    public static Notifier createRemoteNotifier(final String subsystem, final String pacsVersion,
                                                final String appVersion, final URL url) {
        // The hostname here is the literal localhost rather than the resolved long name used by
        // the other factories.
        final Notifier notifier = new Notifier("localhost", subsystem, pacsVersion, appVersion);
        final WorkQueue queue = new WorkQueue(NOTIFICATION_QUEUE_SIZE);
        final Thread worker = new RemoteNotificationWorker(url, queue);
        notifier.setNotificationSender(new RemoteNotificationSender(queue));
        // The worker starts only after the sender is attached. It reads from the same queue of
        // NOTIFICATION_QUEUE_SIZE entries that RemoteNotificationSender writes to.
        worker.start();

        return notifier;
    }

    public static Notifier createNotifier(final String subsystem, final String pacsVersion, final String appVersion,
                                          final NotificationSender sender) {
        final Notifier notifier = new Notifier(LocalHost.getLongName(), subsystem, pacsVersion, appVersion);
        notifier.setNotificationSender(sender);

        return notifier;
    }

    public static Notifier createNullNotifier() {
        // All metadata is null, so notify counts these under the MISSING subsystem and id labels.
        final Notifier notifier = new Notifier(null, null, null, null);
        notifier.setNotificationSender(new NullNotificationSender());

        return notifier;
    }

    Notifier(final String hostname, final String subsystem, final String pacsVersion, final String appVersion) {
        mHostname = hostname;
        mSubsystem = subsystem;
        mPacsVersion = pacsVersion;
        mAppVersion = appVersion;
    }

    /**
     * Leaves every field null, including the sender, so setNotificationSender must be called
     * before notifying or closing.
     */
    public Notifier() {
    }

    public void close() {
        mSender.close();
    }

    void setNotificationSender(final NotificationSender sender) {
        mSender = sender;
    }

    String getSubsystem() {
        return mSubsystem;
    }

    String getAppVersion() {
        return mAppVersion;
    }

    String getPacsVersion() {
        return mPacsVersion;
    }

    String getHostname() {
        return mHostname;
    }

    public void setHostname(final String hostname) {
        mHostname = hostname;
    }

    public void registerShutdown() {
        // Each call registers another hook, so calling this twice sends two exit messages when the
        // JVM shuts down.
        final Thread hook = new Thread() {
            public void run() {
                notifyMessage("Application exiting.", NotificationType.INFORMATION, "DEFAULT_NOTIFICATION_ID");
            }
        };

        Runtime.getRuntime().addShutdownHook(hook);
    }

    @Override
    public void notifyMessage(final String description, final NotificationType type, final String notificationId) {
        notify(NotificationSeverity.MESSAGE, description, type, notificationId);
    }

    @Override
    public void notifyMinor(final String description, final NotificationType type, final String notificationId) {
        notify(NotificationSeverity.MINOR, description, type, notificationId);
    }

    @Override
    public void notifyMajor(final String description, final NotificationType type, final String notificationId) {
        notify(NotificationSeverity.MAJOR, description, type, notificationId);
    }

    @Override
    public void notifyCritical(final String description, final NotificationType type, final String notificationId) {
        notify(NotificationSeverity.CRITICAL, description, type, notificationId);
    }

    @Override
    public void notifyMessageOnlyOnce(final String key, final String description, final NotificationType type, final String notificationId) {
        notifyOnlyOnce(NotificationSeverity.MESSAGE, key, description, type, notificationId);
    }

    @Override
    public void notifyMinorOnlyOnce(final String key, final String description, final NotificationType type, final String notificationId) {
        notifyOnlyOnce(NotificationSeverity.MINOR, key, description, type, notificationId);
    }

    @Override
    public void notifyMajorOnlyOnce(final String key, final String description, final NotificationType type, final String notificationId) {
        notifyOnlyOnce(NotificationSeverity.MAJOR, key, description, type, notificationId);
    }

    @Override
    public void notifyCriticalOnlyOnce(final String key, final String description, final NotificationType type, final String notificationId) {
        notifyOnlyOnce(NotificationSeverity.CRITICAL, key, description, type, notificationId);
    }

    @Override
    public void notifyTracer(final String label, final boolean success, final String patientId, final String studyInstanceUid,
                             final String seriesInstanceUid, final String deviceModality, final String deviceEntity, final String notificationId) {
        // Tracer notifications go straight to the sender through notify(Notification) and are not
        // counted in mIssuedCounter.
        notify(new TracerNotification(this, mSubsystem, label, notificationId, success, patientId, studyInstanceUid,
                seriesInstanceUid, deviceModality, deviceEntity));
    }

    public void notifyStatistics(final String unid, final boolean append, final String category, final String subject,
                                 final String entity, final String data, final float weight, final String notificationId) {
    }

    @Override
    public void notifyApplicationData(final String type, final String data) {
        // Also uncounted. Unlike createNotification, this uses PROTECTED transfer mode and passes
        // type and data in the positions that description and notification id take there.
        final Notification notification = new Notification(this, mSubsystem, NotificationSeverity.APPLICATION_DATA,
                type, NotificationType.APPLICATION_DATA, data, TransferMode.PROTECTED);
        mSender.send(notification);
    }

    public void notify(final NotificationSeverity severity, final String description, final NotificationType type, final String notificationId) {
        // MISSING is substituted only for the counter labels, since Prometheus label values must
        // not be null. The notification itself still receives the original, possibly null, id.
        final String effectiveNotificationId = (notificationId == null) ? "MISSING" : notificationId;
        final String effectiveSubsystem = (mSubsystem == null) ? "MISSING" : mSubsystem;
        mIssuedCounter.labels(severity.getName(), effectiveSubsystem, effectiveNotificationId, "written").inc();
        mSender.send(createNotification(severity, description, type, notificationId));
    }

    public void notify(final Notification notification) {
        mSender.send(notification);
    }

    public Notification createNotification(final NotificationSeverity severity, final String description,
                                           final NotificationType type, final String notificationId) {
        return new Notification(this, mSubsystem, severity, description, type, notificationId,
                TransferMode.NORMAL);
    }

    /**
     * Synchronized so that checking and storing a key form one step and two threads cannot both
     * send the first report. A null key makes Hashtable throw NullPointerException.
     */
    public synchronized void notifyOnlyOnce(final NotificationSeverity severity, final String key, final String description,
                                            final NotificationType type, final String notificationId) {
        if (mUniqueKeys.containsKey(key)) {
            final String effectiveNotificationId = (notificationId == null) ? "MISSING" : notificationId;
            final String effectiveSubsystem = (mSubsystem == null) ? "MISSING" : mSubsystem;
            mIssuedCounter.labels(severity.getName(), effectiveSubsystem, effectiveNotificationId, "suppressed").inc();
            return;
        }
        mUniqueKeys.put(key, new Integer(1));

        // Example: key K with description Disk full is sent as [UNIQUE] Disk full [key: K] and
        // counted as written.
        notify(severity, getUniqueDescription(description, key), type, notificationId);
    }

    private String getUniqueDescription(final String description, final String key) {
        String space = " ";
        // A trailing newline already separates the key tag, so no space is added; Line plus a
        // newline becomes [UNIQUE] Line, a newline, then [key: K].
        if (description.endsWith("\n")) {
            space = "";
        }
        return "[UNIQUE] " + description + space + "[key: " + key + "]";
    }

    public static String getMessage(final String reason, final String user, final Throwable exception) {
        return reason + "\n" + getContext(user, exception);
    }

    public static String getContext(final String user, final Throwable exception) {
        // Example: user admin and message Timeout give (user:admin) Timeout, a newline, then the
        // trimmed trace from getContext(Throwable).
        return "(user:" + user + ") " + exception.getMessage() + "\n" + getContext(exception);
    }

    public static String getContext(final Throwable exception) {
        final StringBuffer sb = new StringBuffer();
        final StackTraceElement[] stackTrace = exception.getStackTrace();

        if (stackTrace.length == 0) {
            return "(no stack trace)\n";
        }

        int i;
        // The top three frames, or all of them if there are fewer, are always printed.
        for (i = 0; i < Math.min(3, stackTrace.length); i++) {
            sb.append(stackTrace[i]).append('\n');
        }

        // A native top frame gets one extra frame of context.
        if (stackTrace[0].isNativeMethod() && i < stackTrace.length) {
            sb.append(stackTrace[i++]).append('\n');
        }

        int skip = 0;
        // Counts consecutive JDK frames after the head. The bound stops one short of the end, so
        // the last frame is never counted as skipped.
        while (i < stackTrace.length - 1) {
            final String qualifiedClass = stackTrace[i].getClassName();
            if ((qualifiedClass.startsWith("java.")) || (qualifiedClass.startsWith("javax."))
                    || (qualifiedClass.startsWith("com.sun.")) || (qualifiedClass.startsWith("sun."))) {
                skip++;
                i++;
            } else {
                break;
            }
        }

        int n = 7;

        // More than two JDK frames collapse into one summary line and the window stays at 7.
        // Otherwise i rewinds so those frames are shown, and the window grows by the same count.
        if (skip > 2) {
            sb.append("[... skipped " + skip + " stack frames of java/sun code ...]\n");
        } else {
            i -= skip;
            n += skip;
        }

        // Example with 20 frames, none native, and frames 3 to 7 from java.*: frames 0 to 2 print,
        // the skip of 5 is summarized, frames 8 to 14 print, then 5 remaining are summarized. With
        // only frames 3 and 4 from java.*, i rewinds to 3, n becomes 9, frames 3 to 11 print and 8
        // remain.
        int j = 0;
        while ((i < stackTrace.length) && (j < n)) {
            sb.append(stackTrace[i]).append("\n");
            i++;
            j++;
        }
        final int remaining = stackTrace.length - i;
        if (remaining > 0) {
            sb.append("[... skipped " + remaining + " remaining stack frames ...]\n");
        }

        return sb.toString();
    }

    public static void main(final String[] args) {
        System.out.println("Testing...!");

        // The JJ and KK calls below return this same instance, so every notification here carries
        // the TEST_JAVA subsystem.
        final Notifier notifier = Notifier.getInstance("TEST_JAVA", "PACS-5-4-1-P279", "PACS-5-4-1-P279");
        notifier.registerShutdown();
        notifier.notifyMessage(
                "Description; This is a long hints message.\n\tPlease be sure to follow <<here>> these steps:\n\t1. Here\n\t2. There",
                NotificationType.SECURITY, "DEFAULT_NOTIFICATION_ID");
        final Notifier notifierInstance = Notifier.getInstance("JJ", "PACS-5-4-1-P279", "PACS-5-4-1-P279");
        notifierInstance.notifyMajor("New Description for Major", NotificationType.INFORMATION, "NOTIFIER_TEST_1");


        Notifier.getInstance("KK", "PACS-5-4-1-P279", "PACS-5-4-1-P279").notifyMajor("Another Description for Major",
                NotificationType.INFORMATION, "NOTIFIER_TEST_1");

        notifier.notifyMessage("New notification system without hints", NotificationType.SECURITY, "NOTIFIER_TEST_1");

        notifier.notifyTracer("deleted study", true, "PAT123", "1.2.3.4.5.66666.7777", "SerInsUID", "devmod1",
                "devmod2", "NOTIFIER_TEST_2");

        // Only this first use of the key is sent. The next three calls with the same key are
        // counted as suppressed, whatever their severity.
        notifier.notifyMessageOnlyOnce("UNIQUE_KEY_AE_TITLE", "This is the only one that will show up",
                NotificationType.SECURITY, "NOTIFIER_TEST_1");
        notifier.notifyMinorOnlyOnce("UNIQUE_KEY_AE_TITLE", "2222 This won't show since it's been reported already",
                NotificationType.SECURITY, "NOTIFIER_TEST_1");
        notifier.notifyMajorOnlyOnce("UNIQUE_KEY_AE_TITLE", "3333 This won't show since it's been reported already",
                NotificationType.SECURITY, "NOTIFIER_TEST_1");
        notifier.notifyMessageOnlyOnce("UNIQUE_KEY_AE_TITLE", "4444 This won't show since it's been reported already",
                NotificationType.SECURITY, "NOTIFIER_TEST_1");

        notifier.notifyMessage("Hello this is a test with no hints and prepend PREPEND", NotificationType.SECURITY,
                "NOTIFIER_TEST_1");
        notifier.notifyMessage("Hello this is another test with no hints and prepend PREPEND", NotificationType.SECURITY,
                "NOTIFIER_TEST_1");

    }

}
