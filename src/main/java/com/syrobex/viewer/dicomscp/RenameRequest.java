/*
 * A BackgroundTask that finishes installing a series' pending files. run checks for pending files,
 * counts an attempt, takes the series directory lock and calls installNewFiles. installNewFiles
 * renames each quiet file and stores all the database rows in one call, then installs previews,
 * clears the SOPs from the incoming tracker and sends one event each. Whenever work is left
 * undone, retryLater reschedules this same instance until MAX_ATTEMPTS is reached, then sends a
 * series error.
 */
package com.syrobex.viewer.dicomscp;

import FileUtilities.DirectoryLock;
import FileUtilities.FileOperations;

import com.archimed.dicom.DicomObject;
import com.syrobex.lib.dicomtools.DicomFile;
import com.syrobex.lib.logging.DebugManager;
import com.syrobex.tools.lib.backgroundthread.BackgroundTask;
import com.syrobex.viewer.dicomstorage.DataDir;
import com.syrobex.viewer.dicomstorage.DicomFileOperations;
import com.syrobex.viewer.dicomstorage.DicomStorageUtilities;
import com.syrobex.viewer.dicomstorage.database.DicomStorageRepository;
import com.syrobex.viewer.dicomstorage.database.DicomStorageSaveItem;
import com.syrobex.viewer.dicomstorage.event.AddSopInstanceEvent;
import com.syrobex.viewer.dicomstorage.event.DicomStorageSeriesError;
import com.syrobex.viewer.dicomstorage.preview.PreviewFileOperations;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Installs the files of a series that were left as SOP.dcm.new because they could not be installed
 * when received: under the series directory's lock each becomes SOP.dcm, gets its database row and
 * its preview. While the lock or the database is not available it schedules itself again after
 * the retry period.
 */
public class RenameRequest implements BackgroundTask {

    private static final long RETRY_PERIOD_MILLIS = 5000;
    /**
     * Together with RETRY_PERIOD_MILLIS, 720 attempts at least 5 s apart give up after roughly an
     * hour: 720 x 5000 ms = 3600000 ms.
     */
    private static final int MAX_ATTEMPTS = 720;
    private static final String NEW_FILE_SUFFIX = ".dcm.new";
    /**
     * A pending file changed more recently than this may still be being written by a receiving
     * thread, and is left for the next try.
     */
    private static final long QUIET_PERIOD_MILLIS = 1000;

    private final String mStudyInstanceUid;
    private final String mSeriesInstanceUid;
    /**
     * Counted only on runs that find pending files, compared in retryLater and never reset; it
     * carries over because the same instance is rescheduled.
     */
    private int mAttempts = 0;

    public RenameRequest(String studyInstanceUid, String seriesInstanceUid) {
        mStudyInstanceUid = studyInstanceUid;
        mSeriesInstanceUid = seriesInstanceUid;
    }

    public long getRetryPeriod() {
        return RETRY_PERIOD_MILLIS;
    }

    @Override
    public void run() throws Exception {
        File seriesDirectory = new File(new File(DataDir.getInstance().getViewerDicomDir(), mStudyInstanceUid), mSeriesInstanceUid);
        // Another request of the same series may have installed them already.
        if (getNewFiles(seriesDirectory).length == 0) {
            return;
        }
        // The attempt is counted before locking, so failed lock attempts also count toward
        // MAX_ATTEMPTS.
        mAttempts++;
        DirectoryLock lock = DirectoryLock.tryLock(seriesDirectory, "DicomScp.RenameRequest");
        if (lock == null) {
            retryLater("the series directory is locked");
            return;
        }
        try {
            installNewFiles(seriesDirectory);
        } finally {
            // Released in finally even when installNewFiles throws, so a later request can take
            // the lock.
            lock.release();
        }
    }

    private void installNewFiles(File seriesDirectory) {
        File spoolDirectory = new DicomFileOperations().getBaseSpoolDirectory();
        List<File> installedFiles = new ArrayList<File>();
        List<DicomStorageSaveItem> saveItems = new ArrayList<DicomStorageSaveItem>();
        List<PreviewFileOperations.PreviewInstallItem> previewItems = new ArrayList<PreviewFileOperations.PreviewInstallItem>();
        List<AddSopInstanceEvent> events = new ArrayList<AddSopInstanceEvent>();
        Set<String> sopInstanceUids = new HashSet<String>();
        boolean skippedFiles = false;

        for (File newFile : getNewFiles(seriesDirectory)) {
            // A file changed less than a second ago is left alone: one modified 400 ms ago is
            // skipped and a retry is scheduled, while one modified 1500 ms ago is installed now.
            if (System.currentTimeMillis() - newFile.lastModified() < QUIET_PERIOD_MILLIS) {
                skippedFiles = true;
                continue;
            }
            try {
                DicomObject header = readHeader(newFile);
                String sopInstanceUid = DicomStorageUtilities.getUid(header, DicomStorageUtilities.SOP_INSTANCE_UID);
                File sopInstanceFile = DicomFileOperations.getSopInstanceFile(seriesDirectory, sopInstanceUid);
                // The file is renamed before its row is stored; if the rename fails, nothing is
                // stored or announced for it.
                if (!FileOperations.forceRename(newFile, sopInstanceFile)) {
                    DebugManager.getDefault().printError("Cannot rename file " + newFile + " to " + sopInstanceFile);
                    continue;
                }
                installedFiles.add(sopInstanceFile);
                saveItems.add(DicomStorageRepository.getDicomStorageSaveItem(header, seriesDirectory));
                File previewFile = PreviewFileOperations.getNewPreviewFile(header, spoolDirectory);
                if (previewFile != null) {
                    previewItems.add(new PreviewFileOperations.PreviewInstallItem(sopInstanceUid, previewFile));
                }
                events.add(DicomStorageUtilities.constructAddSopInstanceEvent(header, "DicomScp"));
                sopInstanceUids.add(sopInstanceUid);
            } catch (Exception e) {
                DebugManager.getDefault().printException("Unable to install " + newFile, e);
            }
        }
        // Scheduled before the store below, so files still being written get a later try whatever
        // happens to the rest.
        if (skippedFiles) {
            retryLater("some are still being written");
        }
        if (saveItems.isEmpty()) {
            return;
        }

        // All rows of this pass are stored in one call; previews, tracker and events follow only
        // when it succeeds.
        if (!DicomStorageRepository.getInstance().storeItemList(saveItems, seriesDirectory)) {
            // Back to their pending names, so that a later try finds them again.
            for (File installedFile : installedFiles) {
                // Appending .new to SOP.dcm gives SOP.dcm.new, the suffix that getNewFiles looks
                // for.
                FileOperations.forceRename(installedFile, new File(installedFile.getPath() + ".new"));
            }
            // At most one retry is scheduled per run; one already scheduled for the skipped files
            // also covers these.
            if (!skippedFiles) {
                retryLater("the database did not store them");
            }
            return;
        }
        PreviewFileOperations.installPreviewFiles(seriesDirectory, previewItems);
        // Cleared only after the rows and previews are in place, so the disk cleaner keeps sparing
        // the series until then.
        DicomStorageUpdater.getInstance().getIncomingSeriesTracker().removeSopsForSeries(mSeriesInstanceUid, sopInstanceUids);
        for (AddSopInstanceEvent event : events) {
            SignalThread.sendEvent(event);
        }
    }

    private void retryLater(String reason) {
        // Once the count reaches MAX_ATTEMPTS the task is not scheduled again; the series error is
        // sent and the pending files stay on disk.
        if (mAttempts >= MAX_ATTEMPTS) {
            DicomStorageSeriesError error = new DicomStorageSeriesError("DicomScp", "Gave up installing the pending files after " + mAttempts + " attempts: " + reason,
                    mStudyInstanceUid, mSeriesInstanceUid);
            SignalThread.sendError(error);
            return;
        }
        DebugManager.getDefault().printTrace("Installing the pending files of series " + mSeriesInstanceUid + " later: " + reason);
        DicomScp.getBackgroundTaskScheduler().schedule(this, getRetryPeriod());
    }

    /**
     * Reads only the header and closes the file in finally, so a failed read does not leave it
     * open.
     */
    private static DicomObject readHeader(File file) throws Exception {
        DicomFile dicomFile = new DicomFile(file);
        try {
            return dicomFile.readHeader();
        } finally {
            dicomFile.close();
        }
    }

    private static File[] getNewFiles(File seriesDirectory) {
        File[] files = seriesDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(NEW_FILE_SUFFIX);
            }
        });
        // listFiles returns null when the directory is missing or unreadable; the empty array
        // makes run treat that case as nothing to do.
        return files == null ? new File[0] : files;
    }

    @Override
    public String toString() {
        return "RenameRequest for series " + mSeriesInstanceUid;
    }
}
