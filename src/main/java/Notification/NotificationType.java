/*
 * Kinds of notification, printed and posted under the field name "type".
 */
package Notification;

public enum NotificationType {
    INFORMATION,
    SECURITY,
    APPLICATION_DATA
}
