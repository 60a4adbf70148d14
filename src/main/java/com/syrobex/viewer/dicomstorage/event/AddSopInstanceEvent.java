/*
 * An immutable notice that one SOP instance arrived, built by
 * DicomStorageUtilities.constructAddSopInstanceEvent from validated UIDs and tagged with a source.
 * The source has no getter and appears only in toString.
 */
package com.syrobex.viewer.dicomstorage.event;

/**
 * Tells that a SOP instance has been received into local storage.
 */
public class AddSopInstanceEvent
{
    private final String mSource;
    private final String mStudyInstanceUid;
    private final String mSeriesInstanceUid;
    private final String mSopInstanceUid;

    public AddSopInstanceEvent(String source, String studyInstanceUid, String seriesInstanceUid, String sopInstanceUid)
    {
        mSource = source;
        mStudyInstanceUid = studyInstanceUid;
        mSeriesInstanceUid = seriesInstanceUid;
        mSopInstanceUid = sopInstanceUid;
    }

    public String getStudyInstanceUid()
    {
        return mStudyInstanceUid;
    }

    public String getSeriesInstanceUid()
    {
        return mSeriesInstanceUid;
    }

    public String getSopInstanceUid()
    {
        return mSopInstanceUid;
    }

    @Override
    public String toString()
    {
        // Fields are printed as they are, so a null value shows as "null".
        return "AddSopInstanceEvent from " + mSource + ": study " + mStudyInstanceUid + ", series " + mSeriesInstanceUid + ", SOP instance " + mSopInstanceUid;
    }
}
