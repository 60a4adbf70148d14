/*
 * A background task that hands imported series to the store SCU. Each run looks for .dcm.new files
 * in the series. While any remain, it reschedules itself one second later, up to MAX_WAITS times.
 * After that it adds the series to StoreScuController and processes them.
 */
package com.syrobex.viewer.storescu;

import com.syrobex.tools.lib.backgroundthread.BackgroundTask;
import com.syrobex.viewer.dicomscp.DicomScp;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends imported series by store SCU. It runs after the import tasks that wrote their files, and
 * waits (rescheduling itself) while those files are still being installed into storage.
 */
public class StoreImportedSeries implements BackgroundTask {

    private static final long RETRY_DELAY_MS = 1000;
    private static final int MAX_WAITS = 30;

    private final List<String> mSeriesInstanceUids;
    /**
     * The same instance is rescheduled each time, so this count carries over from run to run.
     */
    private int mWaits = 0;

    public StoreImportedSeries(List seriesInstanceUids) {
        mSeriesInstanceUids = new ArrayList<String>(seriesInstanceUids);
    }

    @Override
    public void run() throws Exception {
        // The counter only goes up while files are pending. Counts 0 to 29 reschedule, then 30 <
        // 30 fails, so after about 30 waits the series are sent even with files still pending.
        if (isInstallPending() && mWaits++ < MAX_WAITS) {
            DicomScp.getBackgroundTaskScheduler().schedule(this, RETRY_DELAY_MS);
            return;
        }
        StoreScuController.addSeries(mSeriesInstanceUids);
        StoreScuController.process();
    }

    /**
     * True while a series directory holds a received file not yet renamed to .dcm.
     */
    private boolean isInstallPending() {
        for (String seriesInstanceUid : mSeriesInstanceUids) {
            if (!StoreScuController.getSeriesFiles(seriesInstanceUid, ".dcm.new").isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "StoreImportedSeries " + mSeriesInstanceUids;
    }
}
