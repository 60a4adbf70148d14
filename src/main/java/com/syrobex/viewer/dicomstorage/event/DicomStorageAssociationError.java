/*
 * An immutable record of a failed association, or of one instance sent over it, whose only output
 * is its toString text. Any string field may be null, and it then prints as "null".
 */
package com.syrobex.viewer.dicomstorage.event;

/**
 * Tells that an association, or a SOP instance sent over it, failed.
 */
public class DicomStorageAssociationError
{
    private final String mSource;
    private final String mMessage;
    private final String mCallingAeTitle;
    private final String mClientAddress;
    private final String mSopInstanceUid;
    private final int mErrorCode;

    public DicomStorageAssociationError(String source, String message, String callingAeTitle, String clientAddress, String sopInstanceUid, int errorCode)
    {
        mSource = source;
        mMessage = message;
        mCallingAeTitle = callingAeTitle;
        mClientAddress = clientAddress;
        mSopInstanceUid = sopInstanceUid;
        mErrorCode = errorCode;
    }

    @Override
    public String toString()
    {
        // The error code is printed first, just as the caller passed it, with no lookup or check
        // here.
        return "DicomStorageAssociationError " + mErrorCode + " from " + mSource + ": " + mMessage + " (calling AE " + mCallingAeTitle + " at " + mClientAddress + ", SOP instance " + mSopInstanceUid + ")";
    }
}
