/*
 * Wraps a single-threaded scheduled executor, so tasks run one at a time, in the order they fall
 * due, on a daemon thread of lowest priority. Each task is wrapped so that a failure is logged
 * instead of escaping into the executor.
 */
package com.syrobex.tools.lib.backgroundthread;

import com.syrobex.lib.logging.DebugManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs background tasks one after the other on a single daemon thread, each as soon as possible or
 * after a delay.
 */
public class BackgroundTaskScheduler {

    private final ScheduledExecutorService mExecutor;

    public BackgroundTaskScheduler(final String threadName) {
        mExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, threadName);
                // Daemon, so a pending or running task never keeps the JVM from exiting.
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        });
    }

    public void schedule(BackgroundTask task) {
        schedule(task, 0);
    }

    public void schedule(final BackgroundTask task, long delayMs) {
        // A negative delay is treated as zero, so the task is due at once.
        mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    // A failed task ends only itself; the thread goes on with the next one.
                    DebugManager.getDefault().printException("Background task " + task + " failed", t);
                }
            }
        }, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
    }
}
