/*
 * Connects callers to a RemoteNotificationWorker through a shared WorkQueue and does no network
 * work itself.
 */
package Notification;

import DataStructures.WorkQueue;

/**
 * Hands each notification to the queue that a RemoteNotificationWorker posts from, so the caller
 * never waits for the network. When the queue is full the notification is dropped.
 */
public class RemoteNotificationSender implements NotificationSender {
    private final WorkQueue mQueue;

    public RemoteNotificationSender(final WorkQueue queue) {
        mQueue = queue;
    }

    @Override
    public void send(final Notification notification) {
        // add also refuses after close, so a late send is reported here with the same "queue full"
        // text.
        if (!mQueue.add(notification)) {
            System.err.println("Notification dropped, queue full: " + notification);
        }
    }

    /**
     * Closes the queue: the worker posts what is still queued, then stops.
     */
    @Override
    public void close() {
        mQueue.close();
    }
}
