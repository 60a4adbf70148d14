/*
 * Answers questions about the integer transfer syntax codes: which are JPEG 2000, which byte order
 * they use and whether pixel data is encapsulated. It also reads a header's code. PixelFile and
 * PixelDataDecoding combine these answers to pick a read path and a decoder.
 */
package com.syrobex.lib.dicomtools;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;

/**
 * Facts about the toolkit's transfer syntax constants.
 */
public class JdtUtil {
    // 8193 implicit VR little endian, 8194 explicit VR little endian, 8195 explicit VR big endian,
    // 8196 JPEG 2000 lossless only, 8197 JPEG 2000
    static final int IMPLICIT_VR_LITTLE_ENDIAN = 8193;
    static final int EXPLICIT_VR_LITTLE_ENDIAN = 8194;
    private static final int EXPLICIT_VR_BIG_ENDIAN = 8195;
    private static final int JPEG_2000_LOSSLESS = 8196;
    private static final int JPEG_2000 = 8197;

    private JdtUtil() {
    }

    public static boolean isJpeg2k(int transferSyntax) {
        // Only the two JPEG 2000 codes match; every other code, known or not, gives false.
        return transferSyntax == JPEG_2000_LOSSLESS || transferSyntax == JPEG_2000;
    }

    /**
     * Only explicit VR big endian is big endian; encapsulated syntaxes are little endian.
     */
    public static boolean isLittleEndian(int transferSyntax) {
        // Any code the toolkit does not know therefore also reads as little endian.
        return transferSyntax != EXPLICIT_VR_BIG_ENDIAN;
    }

    /**
     * Every syntax but the three native ones carries its pixel data encapsulated.
     */
    public static boolean isEncapsulatedTransferSyntax(int transferSyntax) {
        return transferSyntax != IMPLICIT_VR_LITTLE_ENDIAN && transferSyntax != EXPLICIT_VR_LITTLE_ENDIAN
                && transferSyntax != EXPLICIT_VR_BIG_ENDIAN;
    }

    /**
     * The transfer syntax of the header's file meta information; implicit VR little endian when
     * it has none.
     */
    public static int getTransferSyntax(DicomObject dicomObject) throws DicomException {
        return FileMetaInformation.getTransferSyntax(dicomObject);
    }
}
