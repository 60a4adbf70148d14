/*
 * Tests DiskCleanThread against UsageController, which measures usage as the number of .dcm files
 * under the data folder divided by five. Each directory made by series holds one .dcm file, so it
 * adds 0.2. Two tests call doCleanup directly; another runs the thread, waits for it to sleep,
 * wakes it and checks that the repository rows of the deleted series are gone. isValidUid is
 * checked on its own, since cleaning only looks into folders with UID names.
 */
package com.syrobex.viewer.dicomstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.archimed.dicom.DicomObject;
import com.syrobex.viewer.dicomscp.ServiceProcess;
import com.syrobex.viewer.dicomstorage.database.DicomStorageRepository;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class DiskCleanThreadTest
{
    @Rule
    public StorageTestHome mHome = new StorageTestHome();
    private File mViewerRoot;
    private File mIntegrationsRoot;

    @Before
    public void setUp() throws Exception
    {
        // Both roots come from DataDir, inside the home that the StorageTestHome rule sets up.
        mViewerRoot = DataDir.getInstance().getViewerDicomDir();
        mIntegrationsRoot = DataDir.getInstance().getIntegrationsDicomDir();
    }

    @Test
    public void deletesTheOldestSeriesOfBothRootsUntilTheControllerSaysStop() throws Exception
    {
        // Modification times: notUidStudy 100, incoming 500, oldest 1000, integrations 2000,
        // newest 4000. incoming is excluded by the filter and notUidStudy by its study name, so
        // the two oldest candidates are the ones deleted, taken from both roots together.
        File oldest = series(mViewerRoot, "1.1", "1.1.1", 1000);
        File newest = series(mViewerRoot, "1.1", "1.1.2", 4000);
        File incoming = series(mViewerRoot, "1.2", "1.2.1", 500);
        File integrations = series(mIntegrationsRoot, "2.1", "2.1.1", 2000);
        File notUidStudy = series(mViewerRoot, "study", "9.9", 100);
        File emptyStudy = new File(mViewerRoot, "1.3");
        assertTrue(emptyStudy.mkdirs());
        new File(mViewerRoot, "spool").mkdirs();

        // five files: usage 1.0; after two deletions 0.6, below the stop fraction
        UsageController controller = new UsageController(0.9, 0.7, "1.2.1");
        // After one deletion usage is 0.8, not yet below 0.7, so a second series is deleted.
        new DiskCleanThread(controller).doCleanup();

        assertFalse(oldest.exists());
        assertFalse(integrations.exists());
        assertTrue(newest.isDirectory() && incoming.isDirectory() && notUidStudy.isDirectory());
        // The study folder left empty by deleting its only series is removed as well.
        assertFalse(integrations.getParentFile().exists());
        assertFalse(emptyStudy.exists());
        // spool is empty but not a UID name, so it stays while the empty 1.3 goes.
        assertTrue(new File(mViewerRoot, "spool").isDirectory());
    }

    @Test
    public void deletesNothingUnlessTheControllerSaysToStartAndNotToStop() throws Exception
    {
        File seriesDir = series(mViewerRoot, "1.1", "1.1.1", 1000);
        File emptyStudy = new File(mViewerRoot, "1.3");
        assertTrue(emptyStudy.mkdirs());

        // Usage 0.2 is not above 1.0, so nothing is done, not even removing the empty study
        // folder.
        new DiskCleanThread(new UsageController(1.0, 0.0, null)).doCleanup();
        assertTrue(emptyStudy.isDirectory());

        // started, but already below the stop fraction: only the empty study folder goes
        new DiskCleanThread(new UsageController(0.1, 2.0, null)).doCleanup();
        assertTrue(seriesDir.isDirectory());
        assertFalse(emptyStudy.exists());
    }

    @Test
    public void removesTheRowsOfTheSeriesItDeletesWhenTheDatabaseRuns() throws Exception
    {
        // Two stored series give usage 0.4, above 0.3; after one deletion 0.2 is below 0.3, so
        // only the older series goes.
        File deleted = storedSeries("1.1", "1.1.1", 1000);
        File kept = storedSeries("1.2", "1.2.1", 2000);
        UsageController controller = new UsageController(0.3, 0.3, null);
        DiskCleanThread cleaner = new DiskCleanThread(controller);
        cleaner.start();
        try {
            // Waits until the thread is in a timed wait, so the wakeup is not sent before it
            // waits.
            assertTrue(ServiceProcess.waitUntil(() -> cleaner.getState() == Thread.State.TIMED_WAITING));
            cleaner.wakeupCleaner();
            assertTrue(ServiceProcess.waitUntil(() -> !deleted.exists()));
            assertTrue(kept.isDirectory());
            // Counts come back in the order the study UIDs were asked: 1.1 has no rows left, 1.2
            // keeps its one.
            assertEquals(Arrays.asList(0, 1), Arrays.asList(DicomStorageRepository.getInstance().getInstanceCountByStudyUids(Arrays.asList("1.1", "1.2")).values().toArray()));
        }
        finally {
            // Turning start off keeps the still-running thread from deleting files that later
            // tests create.
            controller.mEnabled = false;
        }
    }

    @Test
    public void uidFolderNamesAreDotSeparatedDigits()
    {
        assertTrue(DiskCleanThread.isValidUid("1.2.840.10008.5.1.4"));
        assertTrue(DiskCleanThread.isValidUid("7"));
        // Rejected: null, empty, empty parts between, before or after dots, letters, and a
        // non-numeric name such as spool.
        for (String name : new String[] {null, "", "1..2", "1.2.", ".1", "1.2a", "spool"}) {
            assertFalse(name, DiskCleanThread.isValidUid(name));
        }
    }

    private static File series(File root, String study, String series, long lastModified) throws Exception
    {
        File seriesDir = new File(new File(root, study), series);
        assertTrue(seriesDir.mkdirs());
        // One 100-byte .dcm per series, so each series adds 0.2 to usage.
        Files.write(new File(seriesDir, series + ".1.dcm").toPath(), new byte[100]);
        // Set after the file is written, because writing into the directory changes its
        // modification time.
        assertTrue(seriesDir.setLastModified(lastModified));
        return seriesDir;
    }

    private File storedSeries(String study, String series, long lastModified) throws Exception
    {
        File seriesDir = series(mViewerRoot, study, series, lastModified);
        DicomObject header = new DicomObject();
        header.set(DicomStorageUtilities.SOP_INSTANCE_UID, series + ".1");
        header.set(DicomStorageUtilities.STUDY_INSTANCE_UID, study);
        header.set(DicomStorageUtilities.SERIES_INSTANCE_UID, series);
        DicomStorageRepository repository = DicomStorageRepository.getInstance();
        // One row for the series' single instance, stored with its directory so the cleaner can
        // remove it with the folder.
        assertTrue(repository.storeItemList(Collections.singletonList(DicomStorageRepository.getDicomStorageSaveItem(header, seriesDir)), seriesDir));
        return seriesDir;
    }

    /**
     * Disk usage as the number of .dcm files under the data folder over five.
     */
    private class UsageController implements DiskCleanThread.DiskCleanController
    {
        private final double mStart;
        private final double mStop;
        private final String mIncomingSeries;
        /**
         * Volatile because the test thread writes it while the cleaner thread reads it.
         */
        volatile boolean mEnabled = true;

        UsageController(double start, double stop, String incomingSeries)
        {
            mStart = start;
            mStop = stop;
            mIncomingSeries = incomingSeries;
        }

        private double usage()
        {
            // Walks both roots under the data folder; the checked exception is wrapped because
            // these overrides declare none.
            try (Stream<java.nio.file.Path> files = Files.walk(mHome.getDataDir().toPath())) {
                return files.filter(path -> path.toString().endsWith(".dcm")).count() / 5.0;
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean needToStartCleaning(File rootDir)
        {
            return mEnabled && usage() > mStart;
        }

        @Override
        public boolean needToStopCleaning(File rootDir)
        {
            // Ignores mEnabled, so a round already started still stops by usage alone.
            return usage() < mStop;
        }

        @Override
        public FilenameFilter getSeriesDirectoryFilter()
        {
            // Rejects only the incoming series name; with null every name is accepted, since
            // equals(null) is false.
            return (dir, name) -> !name.equals(mIncomingSeries);
        }
    }
}
