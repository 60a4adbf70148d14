/*
 * Parses a file's DICOM header and keeps what is needed to read its frames later. readHeader
 * listens for the top-level pixel data element to learn its VR, stops after that element's header,
 * and records the transfer syntax. It then builds a PixelFile from the pixel data's offset and
 * length and the image attributes. Until readHeader has run, getPixelFile throws and
 * getTransferSyntaxCode returns -1; close releases the PixelFile's file.
 */
package com.syrobex.lib.dicomtools;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;
import com.archimed.dicom.DicomReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DICOM Part 10 file: its header (every element before the pixel data) and a {@link PixelFile}
 * reading its frames.
 */
public class DicomFile {
    // 461 samples per pixel, 463 planar configuration, 464 number of frames, 466 rows, 467 columns,
    // 475 bits allocated, 476 bits stored, 478 pixel representation, 1184 pixel data
    private static final int SAMPLES_PER_PIXEL = 461;
    private static final int PLANAR_CONFIGURATION = 463;
    private static final int NUMBER_OF_FRAMES = 464;
    private static final int ROWS = 466;
    private static final int COLUMNS = 467;
    private static final int BITS_ALLOCATED = 475;
    private static final int BITS_STORED = 476;
    private static final int PIXEL_REPRESENTATION = 478;
    private static final int PIXEL_DATA = 1184;

    private final File mFile;
    private int mTransferSyntax = -1;
    private PixelFile mPixelFile;

    public DicomFile(File file) {
        mFile = file;
    }

    /**
     * Reads the header, up to the pixel data, and notes where the pixel data lies and how it is laid
     * out (the caller may change the returned header).
     */
    public DicomObject readHeader() throws IOException, DicomException {
        // A one-element array, because the listener lambda can only capture effectively final
        // locals.
        final String[] pixelDataVR = new String[1];
        DicomReader reader = new DicomReader();
        reader.addTagReadListener(event -> {
            // Only the dataset's own pixel data counts, not pixel data nested inside a sequence
            // item.
            if (event.getDicomObject().getParent() == null) {
                pixelDataVR[0] = event.getVR();
            }
        }, PIXEL_DATA);
        DicomObject header;
        // If reading throws, the stream is still closed, and the previous transfer syntax and
        // PixelFile stay in place.
        try (InputStream input = new BufferedInputStream(new FileInputStream(mFile))) {
            // stops right after the pixel data's element header
            header = reader.read(input, false);
        }
        mTransferSyntax = reader.getTransferSyntax();
        // Any previous PixelFile is closed before it is replaced, so a second readHeader leaves no
        // file open.
        close();
        // Planar configuration 1, colour-by-plane in DICOM, is passed as true; when the element is
        // absent it counts as 0.
        mPixelFile = new PixelFile(mFile, reader.getPixelDataOffset(), reader.getPixelDataLength(), mTransferSyntax,
                pixelDataVR[0], createPixelDataParameters(header), getInt(header, PLANAR_CONFIGURATION, 0) == 1,
                getNumberOfFrames(header));
        return header;
    }

    /**
     * @return the transfer syntax the file is written in (-1 for one the toolkit does not know)
     */
    public int getTransferSyntaxCode() {
        return mTransferSyntax;
    }

    /**
     * @return the transfer syntax of the frames {@link PixelFile} gives: the file's when native,
     *         explicit VR little endian (8194) when the file's is encapsulated
     */
    public int getOutputTransferSyntaxCode() {
        return JdtUtil.isEncapsulatedTransferSyntax(mTransferSyntax) ? JdtUtil.EXPLICIT_VR_LITTLE_ENDIAN : mTransferSyntax;
    }

    /**
     * @return the file's pixel data, as laid out when {@link #readHeader()} read the header
     */
    public PixelFile getPixelFile() {
        if (mPixelFile == null) {
            throw new IllegalStateException("The header of " + mFile + " was not read");
        }
        return mPixelFile;
    }

    /**
     * Closes the file the pixel data is read from; a later read opens it again.
     */
    public void close() throws IOException {
        if (mPixelFile != null) {
            mPixelFile.close();
        }
    }

    private PixelDataParameters createPixelDataParameters(DicomObject header) throws DicomException {
        // Long multiplication keeps large images from overflowing int; missing rows or columns
        // give 0 pixels.
        long pixels = (long) getInt(header, ROWS, 0) * getInt(header, COLUMNS, 0);
        int bitsAllocated = getInt(header, BITS_ALLOCATED, 8);
        // Bytes per sample round bits allocated up, so 12 gives (12 + 7) / 8 = 2 and 1 gives 1.
        // Bits stored defaults to bits allocated, a pixel representation of 1 means signed, and
        // the byte order follows the transfer syntax.
        return new PixelDataParameters(pixels, getInt(header, SAMPLES_PER_PIXEL, 1), (bitsAllocated + 7) / 8,
                getInt(header, BITS_STORED, bitsAllocated), getInt(header, PIXEL_REPRESENTATION, 0) == 1,
                JdtUtil.isLittleEndian(mTransferSyntax));
    }

    /**
     * Number of Frames when present, else 1 for an image (one with rows) and 0 otherwise.
     */
    public static int getNumberOfFrames(DicomObject header) throws DicomException {
        // An image header with Rows but no Number of Frames gives 1, and a header without Rows
        // gives 0.
        return getInt(header, NUMBER_OF_FRAMES, header.get(ROWS) != null ? 1 : 0);
    }

    private static int getInt(DicomObject header, int index, int defaultValue) throws DicomException {
        // Absent and blank elements both take the default.
        Integer value = getInt(header, index);
        return value == null ? defaultValue : value;
    }

    /**
     * The element's value as an int, null when it is absent or blank.
     */
    public static Integer getInt(DicomObject header, int index) throws DicomException {
        Object value = header.get(index);
        // A numeric value is narrowed with intValue, so any fraction is truncated.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Text is trimmed first because DICOM pads string values: " 512 " gives 512, blank text
        // gives null and "abc" throws DicomException.
        String text = value == null ? "" : value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            throw new DicomException("Invalid value " + text + " of element " + index);
        }
    }
}
