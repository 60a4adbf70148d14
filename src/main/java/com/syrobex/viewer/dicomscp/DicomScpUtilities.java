/*
 * Reads pixel-layout attributes from a DICOM header through DicomFile.getInt, substituting a
 * default or -1 when a tag is missing, and rewrites Planar Configuration for multi-sample images.
 * The -1 results let callers tell a missing attribute from a real size.
 */
package com.syrobex.viewer.dicomscp;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;
import com.syrobex.lib.dicomtools.DicomFile;
import com.syrobex.viewer.dicomstorage.event.AddSopInstanceEvent;
import com.syrobex.viewer.dicomstorage.event.DicomStorageSeriesError;

/**
 * Image attributes of a DICOM header as the receive and import paths need them.
 */
public class DicomScpUtilities {

    // 461 samples per pixel, 463 planar configuration, 466 rows, 467 columns, 475 bits allocated,
    // 478 pixel representation
    private static final int SAMPLES_PER_PIXEL = 461;
    /**
     * Package-private, unlike the other tags, so other classes in this package can read or set
     * these attributes directly.
     */
    static final int PLANAR_CONFIGURATION = 463;
    static final int ROWS = 466;
    static final int COLUMNS = 467;
    private static final int BITS_ALLOCATED = 475;
    private static final int PIXEL_REPRESENTATION = 478;

    private DicomScpUtilities() {
    }

    /**
     * Number of Frames when present, else 1 for an image (one with rows) and 0 otherwise.
     */
    public static int getNumberOfFrames(DicomObject dicom) throws DicomException {
        return DicomFile.getNumberOfFrames(dicom);
    }

    /**
     * Rows times columns; -1 when either is missing or the product does not fit in an int.
     */
    public static int getNumberOfPixels(DicomObject dicom) throws DicomException {
        Integer rows = DicomFile.getInt(dicom, ROWS);
        Integer columns = DicomFile.getInt(dicom, COLUMNS);
        if (rows == null || columns == null) {
            return -1;
        }
        // Multiplied as a long so a large product is caught instead of wrapping: 512 x 512 gives
        // 262144, while 65535 x 65535 = 4294836225 exceeds Integer.MAX_VALUE and gives -1.
        long pixels = (long) rows * columns;
        return pixels > Integer.MAX_VALUE ? -1 : (int) pixels;
    }

    /**
     * Samples per Pixel, 1 when absent.
     */
    public static int getSamplesPerPixel(DicomObject dicom) throws DicomException {
        Integer samples = DicomFile.getInt(dicom, SAMPLES_PER_PIXEL);
        return samples == null ? 1 : samples;
    }

    /**
     * Bits Allocated rounded up to whole bytes; -1 when absent.
     */
    public static int getBytesPerSample(DicomObject dicom) throws DicomException {
        Integer bitsAllocated = DicomFile.getInt(dicom, BITS_ALLOCATED);
        // Adding 7 before the integer division rounds up: 8 bits give 1 byte, 12 bits give 2 and
        // 16 bits give 2.
        return bitsAllocated == null ? -1 : (bitsAllocated + 7) / 8;
    }

    /**
     * True when Pixel Representation is 1 (two's complement samples).
     */
    public static boolean isSigned(DicomObject dicom) throws DicomException {
        Integer representation = DicomFile.getInt(dicom, PIXEL_REPRESENTATION);
        // An absent value, or any value other than 1, counts as unsigned.
        return representation != null && representation == 1;
    }

    /**
     * Samples of more than one component are handed on interleaved (color-by-pixel), so the
     * header's Planar Configuration is set to 0.
     */
    public static void updateColorByPixel(DicomObject dicom) throws DicomException {
        // Single-sample images keep whatever Planar Configuration they had, since it only matters
        // when there is more than one sample per pixel.
        if (getSamplesPerPixel(dicom) > 1) {
            dicom.set(PLANAR_CONFIGURATION, 0);
        }
    }

    /**
     * Builds a series error tagged DicomScp for the study and series of the item's
     * AddSopInstanceEvent.
     */
    static DicomStorageSeriesError getDicomStorageSeriesError(DicomStorageUpdater.InternalStoreItem storeItem, String message) {
        AddSopInstanceEvent event = storeItem.getAddSopInstanceEvent();
        return new DicomStorageSeriesError("DicomScp", message, event.getStudyInstanceUid(), event.getSeriesInstanceUid());
    }
}
