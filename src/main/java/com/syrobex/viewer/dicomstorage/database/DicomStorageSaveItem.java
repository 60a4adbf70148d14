/*
 * Holds the column values of one instance row. DicomStorageRepository builds it from a header and
 * mergeItems writes it. All fields are final, and the package-private constructor and getters keep
 * creating and reading rows inside the database package. The UIDs are validated before
 * construction, while the patient ID, accession number and pacs key may be null.
 */
package com.syrobex.viewer.dicomstorage.database;

import java.io.File;

/**
 * One row of the instance table: a stored SOP instance and its file.
 */
public class DicomStorageSaveItem
{
    private final String mSopInstanceUid;
    private final String mSeriesInstanceUid;
    private final String mStudyInstanceUid;
    private final String mPatientId;
    private final String mAccessionNumber;
    private final String mPacsKey;
    private final File mFile;

    DicomStorageSaveItem(String sopInstanceUid, String seriesInstanceUid, String studyInstanceUid, String patientId, String accessionNumber, String pacsKey, File file)
    {
        mSopInstanceUid = sopInstanceUid;
        mSeriesInstanceUid = seriesInstanceUid;
        mStudyInstanceUid = studyInstanceUid;
        mPatientId = patientId;
        mAccessionNumber = accessionNumber;
        mPacsKey = pacsKey;
        mFile = file;
    }

    String getSopInstanceUid()
    {
        return mSopInstanceUid;
    }

    String getSeriesInstanceUid()
    {
        return mSeriesInstanceUid;
    }

    String getStudyInstanceUid()
    {
        return mStudyInstanceUid;
    }

    String getPatientId()
    {
        return mPatientId;
    }

    String getAccessionNumber()
    {
        return mAccessionNumber;
    }

    String getPacsKey()
    {
        return mPacsKey;
    }

    File getFile()
    {
        return mFile;
    }
}
