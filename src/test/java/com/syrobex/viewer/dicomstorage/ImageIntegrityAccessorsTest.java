/*
 * Checks that per-frame integrity flags set through ImageIntegrityAccessors are kept in a header
 * and read back through isImageIntegral. Each test builds a DicomObject and sets flags through an
 * accessor created for a frame count. One test also writes the header to a file and reads it back.
 * assertFlags then builds a PrivateElement from the header's transfer syntax and the frame count,
 * and compares each frame's flag with the expected list in order.
 */
package com.syrobex.viewer.dicomstorage;

import static org.junit.Assert.assertEquals;

import com.archimed.dicom.DicomObject;
import com.archimed.dicom.UID;
import com.syrobex.lib.dicomtools.DicomFile;
import com.syrobex.lib.dicomtools.FileMetaInformation;
import com.syrobex.lib.dicomtools.JdtUtil;
import com.syrobex.lib.dicomtools.PrivateElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Integrity flags in the header's private element (set by an import in FileDicomObjectProducerTest).
 */
public class ImageIntegrityAccessorsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** Job: one flag per frame, kept through a file written in implicit and in explicit VR. */
    @Test
    public void keepsOneFlagPerFrameInTheHeader() throws Exception {
        // The same round trip runs once per syntax UID. One string feeds both the file meta
        // information and the constant passed to write, so the stored header names the syntax its
        // bytes use, and assertFlags later takes it from there.
        for (String syntax : new String[] {"1.2.840.10008.1.2", "1.2.840.10008.1.2.1"}) {
            DicomObject header = new DicomObject();
            FileMetaInformation.setFileMetaInformation(header, "1.2.840.10008.5.1.4.1.1.7", "1.2.3", syntax, "1.2.3.4");
            // Three frames, with only frame 1 marked not intact, so the expected flags after
            // reading are true, false, true.
            ImageIntegrityAccessors.createImageIntegrityAccessor(header, 3).setImageIntegrity(1, false);
            File file = mFolder.newFile();
            try (OutputStream out = new FileOutputStream(file)) {
                // The true argument asks for the preamble and the file meta information set above,
                // as a file on disk carries them.
                header.write(out, UID.getUIDEntry(syntax).getConstant(), true);
            }
            DicomObject read = new DicomFile(file).readHeader();
            assertFlags(read, 3, true, false, true);
        }
    }

    /** A header without flags reads as intact, a flag other than 1 as not intact; no frames keep no flags. */
    @Test
    public void headerWithoutFlagsReadsIntact() throws Exception {
        DicomObject header = new DicomObject();
        // An accessor for zero frames is given a flag for frame 0. The assertion below still
        // expects two intact frames, so that flag must not have been stored.
        ImageIntegrityAccessors.createImageIntegrityAccessor(header, 0).setImageIntegrity(0, false);
        assertFlags(header, 2, true, true);
        ImageIntegrityAccessors.createImageIntegrityAccessor(header, 2);
        // A raw value of 2 is written for frame 1, in syntax 8193, over two frames. The assertion
        // then expects any value other than 1 to read as not intact.
        new PrivateElement(8193, 2).setImsImageIntegrity(header, (byte) 2, 1);
        assertFlags(header, 2, true, false);
    }

    /**
     * Checks each frame's flag in the header as a reader of the stored file sees it.
     */
    public static void assertFlags(DicomObject header, int frames, boolean... intact) throws Exception {
        // The element is built from the header's own syntax, as it was written. intact may be
        // shorter than frames, and only its entries are checked.
        PrivateElement element = new PrivateElement(JdtUtil.getTransferSyntax(header), frames);
        for (int i = 0; i < intact.length; i++) {
            assertEquals("frame " + i, intact[i], ImageIntegrityAccessors.isImageIntegral(element, header, i));
        }
    }
}
