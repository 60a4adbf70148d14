/*
 * Holds an immutable notification whose getFields builds an ordered key-value map, which both the
 * text form and the remote post use. The base fields come first, a subclass adds its own through
 * addFields, and the description always closes the map. The host and version values are read from
 * the Notifier once, at construction.
 */
package Notification;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One notification: who sends it (subsystem, host, PACS and application versions taken from the
 * Notifier), how bad it is, what it says and how it is to be carried.
 */
public class Notification {
    private final String mSubsystem;

    private final String mHostname;

    private final String mPacsVersion;

    private final String mAppVersion;

    private final NotificationSeverity mSeverity;

    private final String mDescription;

    private final NotificationType mType;

    private final String mNotificationId;

    private final TransferMode mTransferMode;

    public Notification(final Notifier notifier, final String subsystem, final NotificationSeverity severity,
                        final String description, final NotificationType type, final String notificationId,
                        final TransferMode transferMode) {
        mSubsystem = subsystem;
        mHostname = notifier.getHostname();
        mPacsVersion = notifier.getPacsVersion();
        mAppVersion = notifier.getAppVersion();
        mSeverity = severity;
        mDescription = description;
        mType = type;
        mNotificationId = notificationId;
        mTransferMode = transferMode;
    }

    /**
     * The fields in the order they are printed and posted; the description comes last.
     */
    public Map<String, String> getFields() {
        // A fresh map is built on every call, so callers may change it, as toString does.
        final Map<String, String> fields = new LinkedHashMap<String, String>();
        // A null severity, type or transfer mode becomes a null value instead of throwing.
        fields.put("severity", mSeverity == null ? null : mSeverity.getName());
        fields.put("subsystem", mSubsystem);
        fields.put("host", mHostname);
        fields.put("pacsVersion", mPacsVersion);
        fields.put("appVersion", mAppVersion);
        fields.put("type", mType == null ? null : mType.name());
        fields.put("id", mNotificationId);
        fields.put("transferMode", mTransferMode == null ? null : mTransferMode.name());
        // Called between transferMode and description, so a subclass's fields always sit just
        // before the description.
        addFields(fields);
        fields.put("description", mDescription);
        return fields;
    }

    /**
     * Lets a subclass put its own fields before the description.
     */
    protected void addFields(final Map<String, String> fields) {
    }

    /**
     * Example: "[MESSAGE] subsystem=TEST_JAVA host=h pacsVersion=P appVersion=A type=SECURITY
     * id=ID transferMode=NORMAL description=text".
     */
    @Override
    public String toString() {
        final Map<String, String> fields = getFields();
        final StringBuilder sb = new StringBuilder();
        // The severity is removed so it appears only once, in brackets at the front; a null
        // severity prints as [null].
        sb.append('[').append(fields.remove("severity")).append(']');
        for (final Map.Entry<String, String> field : fields.entrySet()) {
            // A null value prints as the word null.
            sb.append(' ').append(field.getKey()).append('=').append(field.getValue());
        }
        return sb.toString();
    }
}
