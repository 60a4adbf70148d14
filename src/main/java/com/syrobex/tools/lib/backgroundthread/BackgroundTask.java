package com.syrobex.tools.lib.backgroundthread;

/**
 * A unit of work run on the background thread of a BackgroundTaskScheduler. A task that has to be
 * tried again later schedules itself again.
 */
public interface BackgroundTask {

    /**
     * Runs on the scheduler's thread. A thrown exception is logged and ends only this run.
     */
    void run() throws Exception;
}
