/*
 * Declares the notification entry points: one call per severity from message to critical, the same
 * four with an extra key argument, a tracer call, and a call that carries application data as a
 * type and a data string.
 */
package Notification;

public interface NotifierApi {
    void notifyMessage(String description, NotificationType type, String notificationId);

    void notifyMinor(String description, NotificationType type, String notificationId);

    void notifyMajor(String description, NotificationType type, String notificationId);

    void notifyCritical(String description, NotificationType type, String notificationId);

    void notifyMessageOnlyOnce(String key, String description, NotificationType type, String notificationId);

    void notifyMinorOnlyOnce(String key, String description, NotificationType type, String notificationId);

    void notifyMajorOnlyOnce(String key, String description, NotificationType type, String notificationId);

    void notifyCriticalOnlyOnce(String key, String description, NotificationType type, String notificationId);

    /**
     * The arguments match the fields TracerNotification adds, plus the notification id.
     */
    void notifyTracer(String label, boolean success, String patientId, String studyInstanceUid, String seriesInstanceUid,
                      String deviceModality, String deviceEntity, String notificationId);

    void notifyApplicationData(String type, String data);
}
