package com.syrobex.viewer.dicomstorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.archimed.dicom.DicomObject;
import com.syrobex.lib.dicomtools.DcmtkTestFiles;
import com.syrobex.lib.dicomtools.DicomFile;
import com.syrobex.lib.dicomtools.FileMetaInformation;
import com.syrobex.lib.dicomtools.JdtUtil;
import com.syrobex.lib.dicomtools.PrivateElement;
import com.syrobex.viewer.dicomscp.DicomObjectConsumer;
import com.syrobex.viewer.dicomscp.FileDicomObjectProducer;
import com.syrobex.viewer.dicomscp.ImageData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Integrity flags in the header's private element, set by hand and by an import.
 */
public class ImageIntegrityAccessorsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** Job: one flag per frame, kept through a file written in implicit and in explicit VR. */
    @Test
    public void keepsOneFlagPerFrameInTheHeader() throws Exception {
        for (String syntax : new String[] {"1.2.840.10008.1.2", "1.2.840.10008.1.2.1"}) {
            DicomObject header = new DicomObject();
            FileMetaInformation.setFileMetaInformation(header, "1.2.840.10008.5.1.4.1.1.7", "1.2.3", syntax, "1.2.3.4");
            ImageIntegrityAccessors.createImageIntegrityAccessor(header, 3).setImageIntegrity(1, false);
            File file = mFolder.newFile();
            try (OutputStream out = new FileOutputStream(file)) {
                header.write(out, true);
            }
            DicomObject read = new DicomFile(file).readHeader();
            assertFlags(read, 3, true, false, true);
        }
    }

    /** A header without flags reads as intact, a flag other than 1 as not intact; no frames keep no flags. */
    @Test
    public void headerWithoutFlagsReadsIntact() throws Exception {
        DicomObject header = new DicomObject();
        ImageIntegrityAccessors.createImageIntegrityAccessor(header, 0).setImageIntegrity(0, false);
        assertFlags(header, 2, true, true);
        ImageIntegrityAccessors.createImageIntegrityAccessor(header, 2);
        new PrivateElement(8193, 2).setImsImageIntegrity(header, (byte) 2, 1);
        assertFlags(header, 2, true, false);
    }

    /** Job through the import: a file cut short in its last frame has that frame flagged, its missing bytes zero. */
    @Test
    public void importFlagsTheFrameOfACutFile() throws Exception {
        String dump = DcmtkTestFiles.imageDump(1, 0, 2, 2, 8, 8, 0, 2) + "(7fe0,0010) OB =pixels\n";
        File file = DcmtkTestFiles.dump2dcm(mFolder.getRoot(), "cut", dump, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, "+te");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(raf.length() - 2);
        }
        final DicomObject[] header = new DicomObject[1];
        final List<byte[]> images = new ArrayList<byte[]>();
        new FileDicomObjectProducer(file).processDicomObject(new DicomObjectConsumer() {
            @Override
            public void startProcessing(DicomObject dicomHeader, int outputTransferSyntax) {
                header[0] = dicomHeader;
                assertEquals(8194, outputTransferSyntax);
            }

            @Override
            public void processNextImage(ImageData image) {
                ByteBuffer data = image.getUncompressedData();
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                images.add(bytes);
            }

            @Override
            public void finishProcessing() {
            }

            @Override
            public int getOffsetHint() {
                return 3;
            }
        });
        assertArrayEquals(new byte[] {1, 2, 3, 4}, images.get(0));
        assertArrayEquals(new byte[] {5, 6, 0, 0}, images.get(1));
        assertFlags(header[0], 2, true, false);
    }

    private static void assertFlags(DicomObject header, int frames, boolean... intact) throws Exception {
        PrivateElement element = new PrivateElement(JdtUtil.getTransferSyntax(header), frames);
        for (int i = 0; i < intact.length; i++) {
            assertEquals("frame " + i, intact[i], ImageIntegrityAccessors.isImageIntegral(element, header, i));
        }
    }
}
