/*
 * Severity levels; getName returns the constant's name, such as "MAJOR".
 */
package Notification;

public enum NotificationSeverity {
    MESSAGE,
    MINOR,
    MAJOR,
    CRITICAL,
    APPLICATION_DATA;

    public String getName() {
        return name();
    }
}
