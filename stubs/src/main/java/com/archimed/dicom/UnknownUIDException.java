/*
 * Stand-in: part of a small working replacement of the DICOM toolkit the project's code is written
 * against (that toolkit is served by no registry). Written from the project's callers and the public
 * DICOM standard only.
 */
package com.archimed.dicom;

/**
 * Signals a UID string that the toolkit's UID table does not hold.
 */
public class UnknownUIDException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnknownUIDException(String message) {
        super(message);
    }
}
