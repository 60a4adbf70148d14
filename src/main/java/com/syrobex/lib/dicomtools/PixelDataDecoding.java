/*
 * Maps a transfer syntax code to a new decoder. Only the JPEG 2000 codes have one, and each call
 * builds a fresh decoder from the current system properties.
 */
package com.syrobex.lib.dicomtools;

import com.archimed.dicom.DicomException;
import com.syrobex.viewer.dicomstorage.KduExpandJpeg2kDecoder;

import java.nio.file.Paths;

/**
 * Chooses the decoder for an encapsulated transfer syntax.
 */
public class PixelDataDecoding {
    /**
     * System property naming the external JPEG 2000 decoder; a bare name is looked up on the PATH.
     */
    private static final String KDU_EXPAND_PATH_PROPERTY = "kdu_expand_path";

    private PixelDataDecoding() {
    }

    /**
     * @return the decoder of the transfer syntax (8196 and 8197, JPEG 2000, run the external
     *         decoder named by the system property kdu_expand_path, default kdu_expand)
     * @throws DicomException when no decoder handles the transfer syntax
     */
    public static PixelDataDecoder getPixelDataDecoder(int transferSyntax) throws DicomException {
        if (JdtUtil.isJpeg2k(transferSyntax)) {
            // The temporary directory is passed as a supplier, so java.io.tmpdir is read each time
            // the decoder asks for it, not when the decoder is built.
            return new KduExpandJpeg2kDecoder(System.getProperty(KDU_EXPAND_PATH_PROPERTY, "kdu_expand"),
                    () -> Paths.get(System.getProperty("java.io.tmpdir")));
        }
        throw new DicomException("No pixel data decoder for transfer syntax " + transferSyntax);
    }
}
