/*
 * Tests DicomStorageRepository against a fresh StorageTestHome per test. One test stores series
 * the way received files are stored, then checks the instance counts per key and the removal of a
 * series. The other lays out DICOM files on disk and checks that a rebuild counts only the valid
 * ones. store and makeFile create the files with DcmtkTestFiles. assertCounts compares the
 * returned map, order included, with an expected key and count list by turning both into the same
 * bracketed text.
 */
package com.syrobex.viewer.dicomstorage.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import FileUtilities.FileOperations;

import com.archimed.dicom.DicomObject;
import com.syrobex.lib.dicomtools.DcmtkTestFiles;
import com.syrobex.lib.dicomtools.DicomFile;
import com.syrobex.viewer.dicomscp.ServiceProcess;
import com.syrobex.viewer.dicomstorage.DataDir;
import com.syrobex.viewer.dicomstorage.DicomFileOperations;
import com.syrobex.viewer.dicomstorage.StorageTestHome;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

public class DicomStorageRepositoryTest
{
    private static final String STUDY_A = "1.2.826.0.1.3680043.10.6.1";
    private static final String STUDY_B = "1.2.826.0.1.3680043.10.6.2";

    @Rule
    public StorageTestHome mHome = new StorageTestHome();
    /**
     * The field is set when the test object is built, which in JUnit 4 is before the rule's
     * before() runs.
     */
    private final DicomStorageRepository mRepository = DicomStorageRepository.getInstance();

    @Test
    public void storesReceivedHeadersCountsEveryKeyAskedAndRemovesASeries() throws Exception
    {
        // Study A gets 2 + 1 instances over two series and study B gets 1, all tagged PK-A/ACC-A
        // or PK-B/ACC-B, so every key kind expects A 3 and B 1.
        File seriesA1 = store(STUDY_A, STUDY_A + ".1", 2, "PK-A", "ACC-A");
        store(STUDY_A, STUDY_A + ".2", 1, "PK-A", "ACC-A");
        store(STUDY_B, STUDY_B + ".1", 1, "PK-B", "ACC-B");
        assertTrue(mRepository.isDatabaseRunning());

        // in the keys' order, 0 for a key it does not hold
        assertCounts(mRepository.getInstanceCountByStudyUids(Arrays.asList(STUDY_B, "1.2.3", STUDY_A)), STUDY_B, 1, "1.2.3", 0, STUDY_A, 3);
        // PK-C is held by no row, so its expected count is 0, and the map must keep the order in
        // which the keys were asked.
        assertCounts(mRepository.getInstanceCountByPacsKeys(Arrays.asList("PK-A", "PK-B", "PK-C")), "PK-A", 3, "PK-B", 1, "PK-C", 0);
        assertCounts(mRepository.getInstanceCountByAccessionNumbers(Arrays.asList("ACC-X", "ACC-B")), "ACC-X", 0, "ACC-B", 1);

        // Removing series A.1 drops its 2 instances, leaving study A with 1.
        mRepository.removeSeries(seriesA1);
        assertCounts(mRepository.getInstanceCountByStudyUids(Arrays.asList(STUDY_A, STUDY_B)), STUDY_A, 1, STUDY_B, 1);
    }

    @Test
    public void rebuildsFromTheDcmFilesOfUidSeriesFoldersAndReportsItsStatus() throws Exception
    {
        // Files go in the layout dicom dir / study UID / series UID / n.dcm, which the rebuild is
        // expected to pick up.
        File dicomDir = DataDir.getInstance().getViewerDicomDir();
        File seriesDir = new File(dicomDir, STUDY_A + "/" + STUDY_A + ".1");
        makeFile(seriesDir, "1", "PK-A", "ACC-A");
        makeFile(seriesDir, "2", "PK-A", "ACC-A");
        makeFile(new File(dicomDir, STUDY_B + "/" + STUDY_B + ".1"), "1", "PK-B", "ACC-B");
        // left out: not a .dcm file, not in a UID series folder, not a DICOM file
        Files.move(makeFile(seriesDir, "3", "PK-A", "ACC-A").toPath(), new File(seriesDir, "3.dcm.new").toPath());
        // Here the study is the dicom folder's own name and the series is spool, not a study and
        // series UID pair, so the rebuild must skip the file.
        makeFile(new File(dicomDir, "spool"), "4", "PK-A", "ACC-A");
        // Three bytes under a .dcm name make a file that is not DICOM, which the rebuild must skip
        // without failing.
        Files.write(new File(seriesDir, "5.dcm").toPath(), new byte[] {1, 2, 3});
        // a row whose file is gone
        File goneSeriesDir = store(STUDY_B, STUDY_B + ".2", 1, "PK-B", "ACC-B");
        assertTrue(FileOperations.removeDirectory(goneSeriesDir));

        // Before any rebuild the status is expected to be null.
        assertNull(mRepository.getRebuildDatabaseStatus());
        assertTrue(mRepository.rebuildDatabase(dicomDir));
        // The rebuild runs in the background. The test polls until the status leaves
        // REBUILD_RUNNING, and the assertion fails if waitUntil reports false.
        assertTrue(ServiceProcess.waitUntil(
                () -> !DicomStorageRepository.REBUILD_RUNNING.equals(mRepository.getRebuildDatabaseStatus())));
        assertEquals(DicomStorageRepository.REBUILD_SUCCEEDED, mRepository.getRebuildDatabaseStatus());
        // Study A counts 2 (files 1 and 2), and study B counts 1 because the gone series was
        // dropped.
        assertCounts(mRepository.getInstanceCountByStudyUids(Arrays.asList(STUDY_A, STUDY_B)), STUDY_A, 2, STUDY_B, 1);
    }

    /**
     * Stores a series of received files as the receive path does: each header's save item for its
     * series directory.
     */
    private File store(String study, String series, int count, String studyId, String accessionNumber) throws Exception
    {
        // seriesDir ends as the last file's series directory. All files of one call share study
        // and series, so it is the same for each; with a count of 0 it stays null.
        File seriesDir = null;
        List<DicomStorageSaveItem> items = new ArrayList<DicomStorageSaveItem>();
        for (int i = 1; i <= count; i++) {
            // Each file is made under in/ first, then moved to the place getSopInstanceFile gives
            // within the series directory derived from its header.
            File file = DcmtkTestFiles.makeDicomFile(new File(mHome.getRoot(), "in/" + i + ".dcm"), study, series, series + "." + i, studyId, accessionNumber);
            DicomObject header = new DicomFile(file).readHeader();
            seriesDir = new DicomFileOperations().getSeriesDirectory(header);
            Files.move(file.toPath(), DicomFileOperations.getSopInstanceFile(seriesDir, series + "." + i).toPath());
            // The save item is made from the header read before the move, with the series
            // directory the file now lies in.
            items.add(DicomStorageRepository.getDicomStorageSaveItem(header, seriesDir));
        }
        // All items go in one storeItemList call for the series, as in the receive path.
        assertTrue(mRepository.storeItemList(items, seriesDir));
        return seriesDir;
    }

    private static File makeFile(File seriesDir, String sopNumber, String studyId, String accessionNumber) throws Exception
    {
        // The folder's name is taken as the series UID and its parent's as the study UID. The SOP
        // instance UID is the series UID plus the given number, as in store.
        String series = seriesDir.getName();
        return DcmtkTestFiles.makeDicomFile(new File(seriesDir, sopNumber + ".dcm"), seriesDir.getParentFile().getName(), series, series + "." + sopNumber, studyId, accessionNumber);
    }

    private static void assertCounts(LinkedHashMap<String, Integer> counts, Object... keysAndCounts)
    {
        // Arrays.asList(...).toString() gives text such as "[PK-A, 3, PK-B, 1]", so flatten must
        // produce the same comma-and-space form in the map's order.
        assertEquals(Arrays.asList(keysAndCounts).toString(), flatten(counts));
    }

    private static String flatten(LinkedHashMap<String, Integer> counts)
    {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            // The first entry opens the bracket in place of a separator.
            text.append(text.length() == 0 ? "[" : ", ").append(entry.getKey()).append(", ").append(entry.getValue());
        }
        return text.append("]").toString();
    }
}
