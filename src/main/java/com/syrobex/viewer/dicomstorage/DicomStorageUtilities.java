/*
 * Shared helpers for local storage. They read trimmed strings and validated UIDs from a header by
 * DDict index, build the received-instance event, and delete a series directory.
 * removeSeriesDirectory holds the directory lock, removes the series' database rows through
 * DicomStorageRepository, and only then removes the files. A database failure therefore stops
 * before any file is touched.
 */
package com.syrobex.viewer.dicomstorage;

import FileUtilities.DirectoryLock;
import FileUtilities.FileOperations;
import StringUtilities.StringCheck;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;
import com.syrobex.viewer.dicomstorage.database.DicomStorageMapperException;
import com.syrobex.viewer.dicomstorage.database.DicomStorageRepository;
import com.syrobex.viewer.dicomstorage.event.AddSopInstanceEvent;

import java.io.File;
import java.io.IOException;

public class DicomStorageUtilities
{
    // DDict indices of the header values that local storage keeps
    public static final int SOP_INSTANCE_UID = 63;
    public static final int ACCESSION_NUMBER = 74;
    public static final int PATIENT_ID = 148;
    public static final int STUDY_INSTANCE_UID = 400;
    public static final int SERIES_INSTANCE_UID = 401;
    public static final int STUDY_ID = 402;

    private DicomStorageUtilities()
    {
    }

    /**
     * The viewer's installation folder: the viewer.dir setting, default viewer in the installation
     * directory.
     */
    public static File getCViewerDirectory()
    {
        // This resolves like data.dir, so the default "viewer" lands in the installation
        // directory.
        return DataDirConfig.getInstallationFile(DataDirConfig.getSetting("viewer.dir", "viewer"));
    }

    public static AddSopInstanceEvent constructAddSopInstanceEvent(DicomObject dicomObject, String source) throws DicomException
    {
        // If any of the three UIDs is absent or invalid, this throws before an event exists.
        return new AddSopInstanceEvent(source, getUid(dicomObject, STUDY_INSTANCE_UID), getUid(dicomObject, SERIES_INSTANCE_UID), getUid(dicomObject, SOP_INSTANCE_UID));
    }

    /**
     * Deletes a series directory under its lock, removing the series' database rows first when
     * updateDicomStorage is set (the files stay when that fails).
     * @throws IOException when the directory is locked by another holder or cannot be removed
     */
    public static void removeSeriesDirectory(File seriesDir, boolean updateDicomStorage) throws IOException
    {
        DirectoryLock lock = DirectoryLock.tryLock(seriesDir, "DicomStorageUtilities.removeSeriesDirectory");
        if (lock == null) {
            // tryLock gave null because another holder has the directory, and this fails at once
            // rather than waiting.
            throw new IOException("Series directory " + seriesDir + " is in use");
        }
        try {
            if (updateDicomStorage) {
                // When this throws, the catch below turns it into an IOException and the directory
                // is left as it was.
                DicomStorageRepository.getInstance().removeSeries(seriesDir);
            }
            // If removal fails here, the series' rows are already gone from the database.
            if (!FileOperations.removeDirectory(seriesDir)) {
                throw new IOException("Unable to remove " + seriesDir);
            }
        }
        catch (DicomStorageMapperException e) {
            throw new IOException("Unable to remove the database rows of " + seriesDir, e);
        }
        finally {
            // The lock is released on every path, including the IOException thrown above.
            lock.release();
        }
    }

    /**
     * A string value of the header, trimmed; null when absent or empty.
     */
    public static String getString(DicomObject dicomObject, int index) throws DicomException
    {
        String value = dicomObject.getS(index);
        // A blank value maps to null, so callers treat blank and absent alike.
        if (StringCheck.isStringBlank(value)) {
            return null;
        }
        return value.trim();
    }

    /**
     * A UID of the header, usable as a file name.
     * @throws DicomException when it is absent or not a valid UID
     */
    public static String getUid(DicomObject dicomObject, int index) throws DicomException
    {
        String uid = getString(dicomObject, index);
        // A null from getString reaches isValidUid too, and anything refused ends in a
        // DicomException that names the element index.
        if (!DiskCleanThread.isValidUid(uid)) {
            throw new DicomException("Missing or invalid UID " + uid + " of element " + index);
        }
        return uid;
    }
}
