/*
 * Destination for notifications: send hands one over, and close ends delivery.
 */
package Notification;

public interface NotificationSender {
    void send(Notification notification);

    void close();
}
