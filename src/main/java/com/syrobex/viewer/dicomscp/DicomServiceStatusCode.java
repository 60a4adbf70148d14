/*
 * Status codes of control replies; the code text is the constant's name, such as OK.
 */
package com.syrobex.viewer.dicomscp;

/**
 * The code= value that opens every reply of the DICOM service's control protocol.
 */
public enum DicomServiceStatusCode {
    OK,
    ERROR,
    UNKNOWN;

    public String getCode() {
        return name();
    }
}
