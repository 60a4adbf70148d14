/*
 * Keeps a shared, insertion-ordered set of series UIDs that wait to be sent. On each process()
 * call it sends the stored .dcm files of every waiting series with DcmSendLauncher, to the host,
 * port and AE titles read from the storescu.* settings. addSeries and process both lock the class,
 * so a series added during a pass waits until that pass ends. process removes a UID only after
 * sendSeries returns, so any exception leaves the series for the next pass. getSeriesFiles finds
 * the files by looking in every study directory for a subdirectory named by the series UID.
 */
package com.syrobex.viewer.storescu;

import ZentaLia.Services.DcmSendLauncher;

import com.google.common.collect.ImmutableList;
import com.syrobex.datamodels.dicom.DicomConnectionParameters;
import com.syrobex.lib.logging.DebugManager;
import com.syrobex.viewer.dicomstorage.DataDir;
import com.syrobex.viewer.dicomstorage.DataDirConfig;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Sends series to the store SCU destination of the storescu.* settings. A series stays pending
 * until all its files were sent, so one that failed is tried again by the next process().
 */
public class StoreScuController {

    /**
     * A series added twice is held once, and series are sent in the order they were first added;
     * only touched under the class lock.
     */
    private static final Set<String> sPendingSeries = new LinkedHashSet<String>();

    private StoreScuController() {
    }

    public static synchronized void addSeries(Collection<String> seriesInstanceUids) {
        sPendingSeries.addAll(seriesInstanceUids);
    }

    /**
     * Sends the .dcm files of every pending series; those sent in full are no longer pending.
     */
    public static synchronized void process() {
        // Settings are read once per pass, so a changed setting takes effect at the next
        // process(). A port that is not a number makes parseInt throw before any series is tried,
        // and that exception leaves process().
        DicomConnectionParameters destination = getDestination();
        // The loop runs over a copy, so remove() inside it cannot cause a
        // ConcurrentModificationException on the set.
        for (String seriesInstanceUid : new ArrayList<String>(sPendingSeries)) {
            try {
                sendSeries(seriesInstanceUid, destination);
                // Reached only when every file of the series was taken by sendFiles.
                sPendingSeries.remove(seriesInstanceUid);
            } catch (Exception e) {
                // Any Exception is caught per series, so one failing series does not stop the ones
                // after it.
                DebugManager.getGlobalDefault().printException("Store SCU of series " + seriesInstanceUid + " to "
                        + destination.getHost() + ":" + destination.getPort() + " failed; it stays pending", e);
            }
        }
    }

    private static void sendSeries(String seriesInstanceUid, DicomConnectionParameters destination) throws IOException {
        List<File> files = getSeriesFiles(seriesInstanceUid, ".dcm");
        // A series with no stored files yet counts as failed and stays pending, so it is retried
        // once its files arrive.
        if (files.isEmpty()) {
            throw new IOException("No stored files for series " + seriesInstanceUid);
        }
        // sendFiles takes as many files as fit on one command line; the rest go in further runs.
        while (!files.isEmpty()) {
            // sendFiles returns how many leading files it took. Example: 250 files, the first run
            // takes 100, subList(100, 250) leaves 150 for the next run, and so on until the list
            // is empty.
            int sent = DcmSendLauncher.sendFiles(destination, ImmutableList.copyOf(files));
            // A count of zero would leave the list unchanged and loop forever, so it is turned
            // into a failure instead.
            if (sent <= 0) {
                throw new IOException("No file fits on the command line");
            }
            files = files.subList(sent, files.size());
        }
        DebugManager.getGlobalDefault().printTrace("Sent series " + seriesInstanceUid + " to " + destination.getCalledAe());
    }

    /**
     * The files named *extension in the series directories (viewer DICOM directory/study/series)
     * of that UID, in name order.
     */
    static List<File> getSeriesFiles(String seriesInstanceUid, final String extension) {
        List<File> files = new ArrayList<File>();
        // listFiles gives null when the viewer DICOM directory is missing or unreadable; that
        // yields an empty list and sendSeries then fails.
        File[] studyDirs = DataDir.getInstance().getViewerDicomDir().listFiles();
        if (studyDirs == null) {
            return files;
        }
        // Study directories are sorted first and each series' files after them, so the order is
        // fixed: by study directory name, then by file name. A UID found under two study
        // directories contributes the files of both.
        Arrays.sort(studyDirs);
        for (File studyDir : studyDirs) {
            File[] dcmFiles = new File(studyDir, seriesInstanceUid).listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // The suffix match is case-sensitive, so a file ending in .DCM is not picked
                    // up for ".dcm".
                    return file.isFile() && file.getName().endsWith(extension);
                }
            });
            if (dcmFiles != null) {
                Arrays.sort(dcmFiles);
                files.addAll(Arrays.asList(dcmFiles));
            }
        }
        return files;
    }

    private static DicomConnectionParameters getDestination() {
        // Missing settings fall back to localhost, port 104 and the AE titles STORESCP and
        // DICOMSCP.
        return new DicomConnectionParameters(DataDirConfig.getSetting("storescu.host", "localhost"),
                Integer.parseInt(DataDirConfig.getSetting("storescu.port", "104")),
                DataDirConfig.getSetting("storescu.calledAe", "STORESCP"),
                DataDirConfig.getSetting("storescu.callingAe", "DICOMSCP"));
    }
}
