/*
 * Stand-in: part of a small working replacement of the DICOM toolkit the project's code is written
 * against (that toolkit is served by no registry). Written from the project's callers and the public
 * DICOM standard only.
 */
package com.archimed.dicom;

/**
 * Signals a value or constant the toolkit does not accept (for example an unknown UID constant).
 */
public class IllegalValueException extends Exception {
    private static final long serialVersionUID = 1L;

    public IllegalValueException(String message) {
        super(message);
    }
}
