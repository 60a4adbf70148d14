/*
 * Checks the import path end to end. A Part 10 file made by writeImage is handed by
 * FileDicomObjectProducer to DataProcessor, which writes the file and preview its
 * DicomFileProvider names and puts its own AE title in the meta information. The written file is
 * inspected with dcmdump and compared with the source pixel for pixel, and the preview is read
 * back as an image.
 */
package com.syrobex.viewer.dicomscp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.archimed.dicom.DicomObject;
import com.syrobex.lib.dicomtools.DcmtkTestFiles;
import com.syrobex.lib.dicomtools.FileMetaInformation;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The import path: a file read and decoded by FileDicomObjectProducer, written by DataProcessor.
 */
public class DataProcessorTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void importedFileIsWrittenWithSourceAeNativePixelDataAndPreview() throws Exception {
        File dir = mTemp.getRoot();
        File source = writeImage(new File(dir, "source.dcm"), "1.2.3.1", "1.2.3.1.1", "1.2.3.1.1.1", "ACC1", "PK1", 150, 300);
        // Neither the out nor the spool folder exists yet, so the test passes only if they are
        // created when the files are written.
        final File target = new File(dir, "out/target.dcm.new");
        final File preview = new File(dir, "spool/preview.png");
        // The provider ignores the object and always names these two paths.
        DataProcessor processor = new DataProcessor(new DataProcessor.DicomFileProvider() {
            @Override
            public File getFile(DicomObject dicomObject) {
                return target;
            }

            @Override
            public File getPreviewFile(DicomObject dicomObject) {
                return preview;
            }
        }, "IMPORTAE");

        new FileDicomObjectProducer(source).processDicomObject(processor);

        String dump = DcmtkTestFiles.run(null, "dcmdump", target.getPath());
        assertTrue(dump, dump.contains("(0002,0016) AE [IMPORTAE]") && dump.contains("(0002,0012) UI [1.2.840.114202.5.3.1]")
                && dump.contains("(0002,0010) UI =LittleEndianExplicit") && dump.contains("(0008,0018) UI [1.2.3.1.1.1]"));
        // Pixel data is extracted the same way from both files, so the bytes must match exactly.
        assertArrayEquals(DcmtkTestFiles.pixelData(source, dir), DcmtkTestFiles.pixelData(target, dir));
        // The byte count covers the whole written file, meta information included.
        assertEquals(target.length(), processor.getBytesWritten());

        BufferedImage image = ImageIO.read(preview);
        // The 150 by 300 image is scaled so that its longer side fits 128 pixels with the aspect
        // ratio kept: 300 becomes 128, and 150 becomes 150 × 128 / 300 = 64.
        assertEquals(128, image.getWidth());
        assertEquals(64, image.getHeight());
        // the samples grow from left to right
        assertTrue((image.getRGB(2, 30) & 0xFF) < (image.getRGB(125, 30) & 0xFF));
    }

    /**
     * A 16-bit Explicit VR Little Endian secondary capture file whose samples grow with the column.
     */
    static File writeImage(File file, String study, String series, String sop, String accession, String studyId, int rows, int columns)
            throws Exception {
        DicomObject dicom = new DicomObject();
        dicom.set(62, "1.2.840.10008.5.1.4.1.1.7");
        dicom.set(63, sop);
        dicom.set(74, accession);
        dicom.set(148, "PID1");
        dicom.set(400, study);
        dicom.set(401, series);
        dicom.set(402, studyId);
        dicom.set(461, 1);
        dicom.set(462, "MONOCHROME2");
        dicom.set(466, rows);
        dicom.set(467, columns);
        dicom.set(475, 16);
        dicom.set(476, 12);
        dicom.set(477, 11);
        dicom.set(478, 0);
        // Each sample takes two bytes, low byte first, and holds its column number i % columns.
        // With 300 columns, column 299 (0x12B) is stored as 0x2B, 0x01.
        byte[] pixels = new byte[rows * columns * 2];
        for (int i = 0; i < rows * columns; i++) {
            pixels[2 * i] = (byte) (i % columns);
            pixels[2 * i + 1] = (byte) ((i % columns) >> 8);
        }
        dicom.set(1184, pixels);
        FileMetaInformation.setFileMetaInformation(dicom, "1.2.840.10008.1.2.1", "1.2.3.4");
        // FileOutputStream does not create missing folders, so the parent is made first.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            dicom.write(out, 8194, true);
        }
        return file;
    }
}
