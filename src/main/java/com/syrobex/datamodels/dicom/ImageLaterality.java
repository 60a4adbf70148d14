/*
 * Maps each laterality to its DICOM code string, which getDicomValue returns; the constants are
 * named in words, not by code.
 */
package com.syrobex.datamodels.dicom;

/**
 * Image Laterality (0020,0062): R, L, B (both) and U (unpaired); Any matches every laterality and
 * has no DICOM value of its own.
 */
public enum ImageLaterality {
    Right("R"),
    Left("L"),
    Both("B"),
    Unpaired("U"),
    Any("");

    private final String mDicomValue;

    ImageLaterality(String dicomValue) {
        mDicomValue = dicomValue;
    }

    public String getDicomValue() {
        return mDicomValue;
    }
}
