/*
 * Builds a notification about one action on a study or series. It fixes the severity to MESSAGE,
 * the type to INFORMATION and the transfer mode to NORMAL, and adds tracing fields through the
 * addFields hook.
 */
package Notification;

import java.util.Map;

/**
 * Traces one action on a study or series (a MESSAGE of type INFORMATION whose description is the
 * label).
 */
public class TracerNotification extends Notification {
    private final String mLabel;

    private final boolean mSuccess;

    private final String mPatientId;

    private final String mStudyInstanceUid;

    private final String mSeriesInstanceUid;

    private final String mDeviceModality;

    private final String mDeviceEntity;

    public TracerNotification(final Notifier notifier, final String subsystem, final String label,
                              final String notificationId, final boolean success, final String patientId,
                              final String studyInstanceUid, final String seriesInstanceUid,
                              final String deviceModality, final String deviceEntity) {
        // The label is also passed as the description, so it appears twice in the fields: once as
        // label and once as description at the end.
        super(notifier, subsystem, NotificationSeverity.MESSAGE, label, NotificationType.INFORMATION, notificationId,
                TransferMode.NORMAL);
        mLabel = label;
        mSuccess = success;
        mPatientId = patientId;
        mStudyInstanceUid = studyInstanceUid;
        mSeriesInstanceUid = seriesInstanceUid;
        mDeviceModality = deviceModality;
        mDeviceEntity = deviceEntity;
    }

    /**
     * These seven fields fall after transferMode and before description, in this order; success is
     * written as "true" or "false".
     */
    @Override
    protected void addFields(final Map<String, String> fields) {
        fields.put("label", mLabel);
        fields.put("success", String.valueOf(mSuccess));
        fields.put("patientId", mPatientId);
        fields.put("studyInstanceUid", mStudyInstanceUid);
        fields.put("seriesInstanceUid", mSeriesInstanceUid);
        fields.put("deviceModality", mDeviceModality);
        fields.put("deviceEntity", mDeviceEntity);
    }
}
