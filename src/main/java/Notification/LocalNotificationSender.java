/*
 * Prints each notification as its toString line, "[SEVERITY] key=value ...", on standard output;
 * close only flushes and leaves the stream open.
 */
package Notification;

/**
 * Writes each notification's text to standard output.
 */
public class LocalNotificationSender implements NotificationSender {
    @Override
    public void send(final Notification notification) {
        System.out.println(notification);
    }

    @Override
    public void close() {
        System.out.flush();
    }
}
