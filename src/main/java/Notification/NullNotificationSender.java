/*
 * A do-nothing sender for places where a NotificationSender is required but no output is wanted.
 */
package Notification;

/**
 * Accepts every notification and sends none.
 */
public class NullNotificationSender implements NotificationSender {
    @Override
    public void send(final Notification notification) {
    }

    @Override
    public void close() {
    }
}
