/*
 * Tests DicomStorageUpdater in two ways. For saveInBatches, a callback records the size of each
 * list it is handed. For installNewSop, the test acts as the receiving thread would: it copies a
 * test file in as SOP.dcm.new and writes a preview into the spool. The install test then holds the
 * series DirectoryLock to show the new file stays unrenamed while locked. Once the lock is
 * released, the file and its preview must reach the series directory and the repository must count
 * two instances for the study.
 */
package com.syrobex.viewer.dicomscp;

import static com.syrobex.viewer.dicomscp.ServiceProcess.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import FileUtilities.DirectoryLock;

import com.archimed.dicom.DicomObject;
import com.syrobex.lib.dicomtools.DicomFile;
import com.syrobex.viewer.dicomstorage.DicomFileOperations;
import com.syrobex.viewer.dicomstorage.StorageTestHome;
import com.syrobex.viewer.dicomstorage.database.DicomStorageRepository;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class DicomStorageUpdaterTest {

    /**
     * Study UID whose instance count waitForInstall reads from the repository.
     */
    private static final String STUDY = "1.2.826.0.1.3680043.10.999.1";
    /**
     * Prefix of the installed file names; the tests expect resource a1 under suffix 1 and a2 under
     * suffix 2.
     */
    private static final String SOP = "1.2.826.0.1.3680043.10.999.3.";

    @Rule
    public StorageTestHome mHome = new StorageTestHome();

    @Test
    public void savesInBatchesOfAtMostFiftyItems() {
        // 120 items split as 50, 50 and the remaining 20; exactly 50 is one batch; zero items
        // means save is never called.
        assertEquals(Arrays.asList(50, 50, 20), batchSizes(120));
        assertEquals(Arrays.asList(50), batchSizes(50));
        assertEquals(Collections.emptyList(), batchSizes(0));
    }

    @Test
    public void installsUnderTheSeriesLockElseLeavesTheNewFileToARenameRequest() throws Exception {
        DicomFileOperations fileOperations = new DicomFileOperations();
        File spool = fileOperations.getBaseSpoolDirectory();

        DicomObject first = install("a1", fileOperations, spool);
        File seriesDir = fileOperations.getSeriesDirectory(first);
        // With no lock held the first install completes: .dcm, .png and one repository row.
        assertTrue(waitForInstall(seriesDir, "1", 1));

        // While this lock is held, installNewSop for a2 cannot take the series lock.
        DirectoryLock lock = DirectoryLock.tryLock(seriesDir, "test");
        install("a2", fileOperations, spool);
        // A fixed pause gives installNewSop time to try; the checks below show nothing was renamed
        // or moved in that time.
        Thread.sleep(2000);
        assertTrue(new File(seriesDir, SOP + "2.dcm.new").isFile());
        assertFalse(new File(seriesDir, SOP + "2.dcm").exists());
        assertFalse(new File(seriesDir, SOP + "2.png").exists());
        // Releasing lets the retry take the lock.
        lock.release();

        // the RenameRequest installs it after its retry period
        assertTrue(waitForInstall(seriesDir, "2", 2));
        // The .dcm.new is renamed into place, so no copy of it is left behind.
        assertFalse(new File(seriesDir, SOP + "2.dcm.new").exists());
    }

    /**
     * Does what the receiving thread does: the file as SOP.dcm.new in its series directory, its
     * preview in the spool, then installNewSop.
     */
    private static DicomObject install(String name, DicomFileOperations fileOperations, File spool) throws Exception {
        File source = ServiceProcess.resource(name);
        DicomObject header = new DicomFile(source).readHeader();
        File seriesDir = fileOperations.getSeriesDirectory(header);
        // Trimmed because the value may carry padding, which must not end up in the file names.
        String sop = header.getS(63).trim();
        File newFile = DicomFileOperations.getNewSopInstanceFile(seriesDir, sop);
        Files.copy(source.toPath(), newFile.toPath());
        // older than a RenameRequest's quiet period
        newFile.setLastModified(System.currentTimeMillis() - 5000);
        // A one-byte preview in the spool named after the SOP; the test later expects it in the
        // series directory as SOP.png.
        Files.write(new File(spool, sop + ".png").toPath(), new byte[] {1});
        DicomStorageUpdater.getInstance().installNewSop(header, newFile, seriesDir, spool);
        return header;
    }

    private static boolean waitForInstall(File seriesDir, String sopNumber, int expectedRows) throws Exception {
        File file = new File(seriesDir, SOP + sopNumber + ".dcm");
        File preview = new File(seriesDir, SOP + sopNumber + ".png");
        // True only when both files exist and the row count equals expectedRows; equals on the
        // boxed value also turns a missing map entry (study not yet stored) into false.
        return waitUntil(() -> file.isFile() && preview.isFile() && Integer.valueOf(expectedRows)
                .equals(DicomStorageRepository.getInstance().getInstanceCountByStudyUids(Arrays.asList(STUDY)).get(STUDY)));
    }

    /**
     * Sizes of the lists passed to save, in call order.
     */
    private static List<Integer> batchSizes(int itemCount) {
        final List<Integer> sizes = new ArrayList<Integer>();
        DicomStorageUpdater.saveInBatches(Collections.nCopies(itemCount, "item"), new DicomStorageUpdater.DicomStorageUpdateInterface() {
            @Override
            public void save(List items) {
                sizes.add(items.size());
            }
        });
        return sizes;
    }
}
