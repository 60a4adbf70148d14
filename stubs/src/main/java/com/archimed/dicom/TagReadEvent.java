/*
 * Stand-in: part of a small working replacement of the DICOM toolkit the project's code is written
 * against (that toolkit is served by no registry). Written from the project's callers and the public
 * DICOM standard only.
 */
package com.archimed.dicom;

import java.io.InputStream;

/**
 * One element header met by a {@link DicomReader}, handed to a {@link TagReadListener}.
 * <ul>
 * <li>{@link #getDicomObject()}: the object the element is in (the data set being read, or a
 * sequence item, whose {@link DicomObject#getParent()} is not null); it holds the elements read so
 * far.</li>
 * <li>{@link #getLength()}: the value length, -1 for an undefined length (e.g. encapsulated pixel
 * data).</li>
 * <li>{@link #getInputStream()}: the input, positioned at the first byte of the value. For a defined
 * length it ends at the end of the value.</li>
 * <li>{@link #setDataReadStatus(int)}: {@link #READ_BY_READER} (0, the default) lets the reader read
 * the value itself into the object; {@link #READ_BY_LISTENER} (3) tells the reader that the
 * listener consumed the value from
 * {@link #getInputStream()}, and the reader goes on after it (for a defined length it skips whatever
 * the listener left of the value; for an undefined length it goes on where the listener stopped); any
 * other status makes the reader skip the value (not stored).</li>
 * <li>{@link #setStopReading(boolean)}: true ends the reading after the listener returns; the reader
 * returns the object read so far.</li>
 * </ul>
 */
public class TagReadEvent {
    public static final int READ_BY_READER = 0;
    public static final int READ_BY_LISTENER = 3;

    private final DicomObject mDicomObject;
    private final String mVR;
    private final long mLength;
    private final InputStream mInputStream;
    private int mDataReadStatus = READ_BY_READER;
    private boolean mStopReading = false;

    TagReadEvent(DicomObject dicomObject, String vr, long length, InputStream inputStream) {
        mDicomObject = dicomObject;
        mVR = vr;
        mLength = length;
        mInputStream = inputStream;
    }

    public DicomObject getDicomObject() {
        return mDicomObject;
    }

    /** The value length in bytes, -1 when undefined. */
    public long getLength() {
        return mLength;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public void setDataReadStatus(int status) {
        mDataReadStatus = status;
    }

    public int getDataReadStatus() {
        return mDataReadStatus;
    }

    public void setStopReading(boolean stop) {
        mStopReading = stop;
    }

    public boolean isStopReading() {
        return mStopReading;
    }

    /** The value representation as read (explicit syntaxes) or from the dictionary ("UN" if unknown). */
    public String getVR() {
        return mVR;
    }
}
