/*
 * Describes a series that was only partly stored, for logging. The source, message and UIDs are
 * fixed in the constructor, and the list of affected SOP instance UIDs may be set afterwards.
 * toString is its only output.
 */
package com.syrobex.viewer.dicomstorage.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells that some SOP instances of a series could not be stored.
 */
public class DicomStorageSeriesError
{
    private final String mSource;
    private final String mMessage;
    private final String mStudyInstanceUid;
    private final String mSeriesInstanceUid;
    /**
     * The list starts empty, so toString prints [] when no list was set.
     */
    private List<String> mAffectedSopList = new ArrayList<String>();

    public DicomStorageSeriesError(String source, String message, String studyInstanceUid, String seriesInstanceUid)
    {
        mSource = source;
        mMessage = message;
        mStudyInstanceUid = studyInstanceUid;
        mSeriesInstanceUid = seriesInstanceUid;
    }

    public void setAffectedSopList(List<String> affectedSopList)
    {
        // The list is copied, so later changes to the caller's list do not alter this report, and
        // a null argument throws a NullPointerException.
        mAffectedSopList = new ArrayList<String>(affectedSopList);
    }

    @Override
    public String toString()
    {
        return "DicomStorageSeriesError from " + mSource + ": " + mMessage + " (study " + mStudyInstanceUid + ", series " + mSeriesInstanceUid + ", SOP instances " + mAffectedSopList + ")";
    }
}
