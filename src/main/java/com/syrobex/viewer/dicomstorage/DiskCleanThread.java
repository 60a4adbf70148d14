/*
 * Frees disk space in a background thread by deleting DICOM series directories, oldest first,
 * until the controller reports enough has been removed. run wakes every ten minutes, or earlier
 * through wakeupCleaner. It then sets mUpdateDicomStorage from the storage configuration and
 * database state, and calls doCleanup. doCleanup gathers series directories two levels below the
 * viewer root and the optional integrations root (root/studyUid/seriesUid) and sorts them by
 * last-modified time. It deletes them one at a time, asking the controller before each deletion
 * whether to stop, and finally tries to delete the study directories.
 */
package com.syrobex.viewer.dicomstorage;

import FileUtilities.ListFiles;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.syrobex.lib.logging.Debug;
import com.syrobex.lib.logging.DebugManager;
import com.syrobex.tools.lib.SystemUtilities;
import com.syrobex.viewer.dicomstorage.database.DicomStorageRepository;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class DiskCleanThread extends Thread
{
    /**
     * 10 * 60 * 1000 = 600000 ms, the longest wait between passes; wakeupCleaner can end the wait
     * early.
     */
    private static final long CLEANER_INTERVAL_MSEC = 10 * 60 * 1000;    // 10 min

    // Factor applied to the time spent on the last operation to get the
    // time to sleep before the next one.
    private static final double DELETION_SLEEP_FRACTION = 1.0;

    /**
     * Accepts a name only if it is a dot-separated all-digit UID and names a directory. The
     * optional user filter is consulted last, because && short-circuits, so it only ever sees UID
     * directories.
     */
    static class UidDirectoryFilter implements FilenameFilter
    {
        private FilenameFilter mUserFilter;

        public UidDirectoryFilter()
        {
            this(null);
        }

        public UidDirectoryFilter(FilenameFilter userFilter)
        {
            mUserFilter = userFilter;
        }

        // Ensure that a filename is a UID which matches the userFilter
        public boolean accept(File dir, String name)
        {
            // The string check runs first, so names that are not UIDs never cost a file-system
            // lookup.
            return isValidUid(name) && new File(dir, name).isDirectory() && (mUserFilter == null || mUserFilter.accept(dir, name));
        }
    }

    /**
     * needToStartCleaning is asked once per pass and needToStopCleaning before every deletion.
     * Both are given the viewer root even when the integrations root is also being cleaned.
     */
    public interface DiskCleanController
    {
        public boolean needToStartCleaning(File rootDir);

        public boolean needToStopCleaning(File rootDir);

        public FilenameFilter getSeriesDirectoryFilter();
    }

    private DiskCleanController mDiskCleanController;
    /**
     * Written by verifyDicomStorageRepository before each pass and read when each series directory
     * is removed; passed on to tell the removal whether to update the DICOM storage as well.
     */
    private volatile boolean mUpdateDicomStorage;

    public DiskCleanThread(DiskCleanController controller)
    {
        super("DiskCleanThread");
        mDiskCleanController = controller;
        mUpdateDicomStorage = false;
        // As a daemon the cleaner does not keep the JVM alive, and minimum priority keeps it
        // behind interactive threads.
        setDaemon(true);
        setPriority(Thread.MIN_PRIORITY);
    }

    @Override
    public void run()
    {
        // The loop never ends; catching Throwable logs any failure of a pass, even an Error, and
        // goes on to the next wait.
        while (true) {
            try {
                // wait must hold this object's monitor, the same one wakeupCleaner notifies on. A
                // notify sent while no pass is waiting is lost, so the next pass then starts after
                // the full interval.
                synchronized (this) {
                    wait(CLEANER_INTERVAL_MSEC);
                }

                // Re-checked before every pass so a database that starts or stops between passes
                // is picked up.
                verifyDicomStorageRepository();

                doCleanup();

            }
            catch (Throwable t) {
                DebugManager.getDefault().printException("Disk cleaner caught exception: " + t, t);
            }
        }
    }

    // Wakes the cleaner so that it looks for files to clean up now
    public void wakeupCleaner()
    {
        synchronized (this) {
            notifyAll();
        }
    }

    public void doCleanup()
    {
        // Without a usable viewer root nothing is cleaned, not even an existing integrations root.
        File viewerRootDir = DataDir.getInstance().getViewerDicomDir();
        if (viewerRootDir == null || !viewerRootDir.isDirectory()) {
            return;
        }

        // Clean both the viewer files and the integrations files
        List<File> rootDirs = Lists.newArrayList();
        rootDirs.add(viewerRootDir);

        File integrationsRootDir = DataDir.getInstance().getIntegrationsDicomDir();
        if (integrationsRootDir != null && integrationsRootDir.isDirectory()) {
            rootDirs.add(integrationsRootDir);
        }

        // The start decision looks at the viewer root only.
        if (!mDiskCleanController.needToStartCleaning(viewerRootDir)) {
            return;
        }

        Debug debug = DebugManager.getDefault();
        // The usage fraction of the root's parent is printed as a percentage, e.g. 0.92 becomes
        // 92.0 %.
        debug.printTrace("DiskCleanThread is starting a cleaning pass. Disk usage is " + SystemUtilities.getDiskUsageFraction(viewerRootDir.getParentFile().getAbsolutePath()) * 100.0 + " %");

        List<FileEntry> seriesDirs = getDeletableDirectories(rootDirs);

        // Delete series directories until we reach the limit, then stop.
        for (Iterator<FileEntry> it = seriesDirs.iterator(); it.hasNext(); ) {
            FileEntry entry = it.next();

            // Checked before the first deletion too, so a pass can end without deleting anything.
            if (mDiskCleanController.needToStopCleaning(viewerRootDir)) {
                // done
                break;
            }

            // A failed deletion is logged inside removeSeriesDirectory and the loop moves on to
            // the next-oldest directory.
            removeSeriesDirectory(entry.mFile);

            try {
                // Brief pause between deletions; an interrupt is ignored and the pass continues.
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
            }
        }

        // Runs even when the loop stopped early, so study directories emptied during this pass are
        // removed.
        removeEmptyStudyDirectories(rootDirs);

        debug.printTrace("DiskCleanThread finished the cleaning pass. Disk usage is " + SystemUtilities.getDiskUsageFraction(viewerRootDir.getParentFile().getAbsolutePath()) * 100.0 + " %");
    }

    private void removeSeriesDirectory(File seriesDir)
    {
        try {
            DicomStorageUtilities.removeSeriesDirectory(seriesDir, mUpdateDicomStorage);
        }
        catch (IOException e) {
            DebugManager.getDefault().printException("DiskCleanThread failed to delete series directory " + seriesDir, e);
        }
    }

    private void removeEmptyStudyDirectories(List<File> rootDirs)
    {
        // If there are any empty study directories then remove them
        for (File rootDir : rootDirs) {
            // File.delete removes a directory only when it is empty, so study directories that
            // still hold series stay and the ignored result is false for them.
            File[] studyDirs = rootDir.listFiles(new UidDirectoryFilter());
            for (int i = 0; i < studyDirs.length; i++) {
                try {
                    //noinspection ResultOfMethodCallIgnored
                    studyDirs[i].delete();
                }
                catch (SecurityException e) {
                    DebugManager.getDefault().printException("DiskCleanThread failed to delete " + studyDirs[i], e);
                }
            }
        }
    }

    /**
     * Study directories are the UID directories directly under each root. Their children that pass
     * seriesFilter, which includes the controller's filter, become the series entries, and the
     * result is ordered oldest first.
     */
    private List<FileEntry> getDeletableDirectories(List<File> rootDirs)
    {
        if (rootDirs == null || rootDirs.isEmpty()) {
            return ImmutableList.of();
        }

        UidDirectoryFilter studyFilter = new UidDirectoryFilter();
        UidDirectoryFilter seriesFilter = new UidDirectoryFilter(mDiskCleanController.getSeriesDirectoryFilter());

        List<FileEntry> seriesDirs = Lists.newArrayList();
        for (File rootDir : rootDirs) {
            // The study directories found under this root are handed with seriesFilter to
            // ListFiles.listFiles, and every file it returns is kept as a series entry.
            File[] files = ListFiles.listFiles(rootDir.listFiles(studyFilter), seriesFilter);
            for (int j = 0; j < files.length; j++) {
                seriesDirs.add(new FileEntry(files[j]));
            }
        }

        // Get sorted list of oldest series directories.
        Collections.sort(seriesDirs);

        return seriesDirs;
    }

    private void verifyDicomStorageRepository()
    {
        // Storage updates are enabled only when a configuration file exists and the repository
        // database is running.
        if (DataDirConfig.hasConfigFile() && DicomStorageRepository.getInstance().isDatabaseRunning()) {
            mUpdateDicomStorage = true;
        }
        else {
            mUpdateDicomStorage = false;
        }
    }

    /**
     * One or more ASCII digits, matched against a whole part.
     */
    private static Pattern ALL_DIGIT_PATTERN = Pattern.compile("\\d+");

    public static boolean isValidUid(String uid)
    {
        boolean result;

        if (uid == null) {
            result = false;
        }
        else {
            // The limit -1 keeps empty parts, so "1..2", ".1" and "1." each contain an empty part
            // that fails \d+. "1.2.840" passes, and "" splits to [""] and fails.
            String[] parts = uid.split("\\.", -1);
            if (parts.length <= 0) {
                result = false;
            }
            else {
                result = true;
                for (int i = 0; i < parts.length; i++) {
                    if (!ALL_DIGIT_PATTERN.matcher(parts[i]).matches()) {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Raw Comparable ordering by modification time, with a null check or cast failure left to the
     * caller. The time is read once at construction, so later changes to the directory do not
     * reorder a list already sorted.
     */
    static class FileEntry implements Comparable
    {
        long mLastModified;
        File mFile;

        public FileEntry(File dir)
        {
            mFile = dir;
            // File.lastModified returns 0 when the file cannot be read, and such entries sort
            // before every real time.
            mLastModified = dir.lastModified();
        }

        @Override
        public int compareTo(Object o)
        {
            FileEntry other = (FileEntry)o;
            int result;
            if (mLastModified < other.mLastModified) {
                result = -1;
            }
            else if (mLastModified > other.mLastModified) {
                result = 1;
            }
            else {
                result = 0;
            }
            return result;
        }
    }

    // Proportionally waits longer than the amount of elapsed time the
    // operation took to perform. This helps disk bound operations released
    // their hold on disk.
    static class FileDeletionThrottle implements FileFilter
    {
        /**
         * The time the previous accept call returned, so each call measures the work the caller
         * did between two calls.
         */
        long mLastOperationTime;

        private FileFilter mFilter;

        {
            // The instance initializer runs before the constructor body, so the first accept
            // sleeps for the time since construction.
            mLastOperationTime = System.currentTimeMillis();
        }

        public FileDeletionThrottle(FileFilter filter)
        {
            mFilter = filter;
        }

        public boolean accept(File file)
        {
            long timeSpentOnLastOperation = System.currentTimeMillis() - mLastOperationTime;
            // With a factor of 1.0, a previous operation that took 40 ms gives a 40 ms sleep
            // before this file is accepted.
            long sleepTime = (long)(DiskCleanThread.DELETION_SLEEP_FRACTION * timeSpentOnLastOperation);
            try {
                Thread.sleep(sleepTime);
            }
            catch (InterruptedException e) {
            }
            // Reset after the sleep so the sleep itself is not counted as operation time on the
            // next call.
            mLastOperationTime = System.currentTimeMillis();

            // A null filter accepts every file once the throttle delay has passed.
            return mFilter == null || mFilter.accept(file);
        } // accept
    }
}
