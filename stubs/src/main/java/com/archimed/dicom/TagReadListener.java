/*
 * Stand-in: part of a small working replacement of the DICOM toolkit the project's code is written
 * against (that toolkit is served by no registry). Written from the project's callers and the public
 * DICOM standard only.
 */
package com.archimed.dicom;

/**
 * Told by a {@link DicomReader} about each element of the tag it was added for, right after the
 * element's header (tag, VR, length) was read and before its value. See {@link TagReadEvent}.
 */
public interface TagReadListener {
    void afterHeader(TagReadEvent event);
}
