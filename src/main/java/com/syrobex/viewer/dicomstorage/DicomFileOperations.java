/*
 * Builds the file locations of received DICOM data under the viewer's dicom folder. These are a
 * shared spool, and one directory per study and series named by their UIDs, which holds SOP.dcm
 * files and their .dcm.new form. Only the two directory getters touch the disk, and they do so by
 * creating folders.
 */
package com.syrobex.viewer.dicomstorage;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;

import java.io.File;

/**
 * Where received files go: the spool data.dir/dicom/spool, then data.dir/dicom/STUDY/SERIES/SOP.dcm
 * (SOP.dcm.new while it waits to be installed).
 */
public class DicomFileOperations
{
    private static final String SPOOL_DIRECTORY = "spool";
    private static final String DICOM_EXTENSION = ".dcm";
    private static final String NEW_EXTENSION = ".new";

    /**
     * The spool directory, created when missing.
     */
    public File getBaseSpoolDirectory()
    {
        File spoolDir = new File(DataDir.getInstance().getViewerDicomDir(), SPOOL_DIRECTORY);
        //noinspection ResultOfMethodCallIgnored
        spoolDir.mkdirs();
        return spoolDir;
    }

    /**
     * The series directory of the header's study and series UIDs, created when missing.
     * @throws DicomException when a UID is absent or not a valid UID
     */
    public File getSeriesDirectory(DicomObject dicomObject) throws DicomException
    {
        String studyUid = DicomStorageUtilities.getUid(dicomObject, DicomStorageUtilities.STUDY_INSTANCE_UID);
        String seriesUid = DicomStorageUtilities.getUid(dicomObject, DicomStorageUtilities.SERIES_INSTANCE_UID);
        // Both UIDs have passed getUid, which throws for anything isValidUid refuses, so they are
        // used directly as path parts.
        File seriesDir = new File(new File(DataDir.getInstance().getViewerDicomDir(), studyUid), seriesUid);
        //noinspection ResultOfMethodCallIgnored
        seriesDir.mkdirs();
        return seriesDir;
    }

    public static File getSopInstanceFile(File seriesDir, String sopInstanceUid)
    {
        return new File(seriesDir, sopInstanceUid + DICOM_EXTENSION);
    }

    public static File getNewSopInstanceFile(File seriesDir, String sopInstanceUid)
    {
        // Example: UID 1.2.3 gives 1.2.3.dcm.new, the suffix StoreImportedSeries looks for as a
        // pending install.
        return new File(seriesDir, sopInstanceUid + DICOM_EXTENSION + NEW_EXTENSION);
    }
}
