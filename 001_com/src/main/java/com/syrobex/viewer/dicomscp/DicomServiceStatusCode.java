package com.syrobex.viewer.dicomscp;

/**
 * The code= value that opens every reply of the DICOM service's control protocol.
 */
public enum DicomServiceStatusCode {
    OK("OK"),
    ERROR("ERROR"),
    UNKNOWN("UNKNOWN");

    private final String mCode;

    DicomServiceStatusCode(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}
