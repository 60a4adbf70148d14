package com.syrobex.viewer.dicomscp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.archimed.dicom.DicomObject;
import com.syrobex.lib.dicomtools.FileMetaInformation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/**
 * The import path: a file read and decoded by FileDicomObjectProducer, written by DataProcessor.
 */
public class DataProcessorTest {

    private final File mDir = createTempDir();

    @After
    public void cleanUp() {
        deleteTree(mDir);
    }

    @Test
    public void importedFileIsWrittenWithSourceAeNativePixelDataAndPreview() throws Exception {
        File source = writeImage(new File(mDir, "source.dcm"), "1.2.3.1", "1.2.3.1.1", "1.2.3.1.1.1", "ACC1", "PK1", 150, 300);
        final File target = new File(mDir, "out/target.dcm.new");
        final File preview = new File(mDir, "spool/preview.png");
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

        String dump = dcmdump(target.getPath());
        assertTrue(dump, dump.contains("(0002,0016) AE [IMPORTAE]") && dump.contains("(0002,0012) UI [1.2.840.114202.5.3.1]")
                && dump.contains("(0002,0010) UI =LittleEndianExplicit") && dump.contains("(0008,0018) UI [1.2.3.1.1.1]"));
        assertArrayEquals(pixelData(source), pixelData(target));
        assertEquals(target.length(), processor.getBytesWritten());

        BufferedImage image = ImageIO.read(preview);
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
        byte[] pixels = new byte[rows * columns * 2];
        for (int i = 0; i < rows * columns; i++) {
            pixels[2 * i] = (byte) (i % columns);
            pixels[2 * i + 1] = (byte) ((i % columns) >> 8);
        }
        dicom.set(1184, pixels);
        FileMetaInformation.setFileMetaInformation(dicom, "1.2.840.10008.1.2.1", "1.2.3.4");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            dicom.write(out, 8194, true);
        }
        return file;
    }

    /**
     * The pixel data as dcmdump writes it out.
     */
    static byte[] pixelData(File file) throws Exception {
        File dir = Files.createTempDirectory("pixels").toFile();
        try {
            dcmdump("-q", "+W", dir.getPath(), file.getPath());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (File part : dir.listFiles()) {
                out.write(Files.readAllBytes(part.toPath()));
            }
            return out.toByteArray();
        } finally {
            deleteTree(dir);
        }
    }

    static String dcmdump(String... arguments) throws Exception {
        String[] command = new String[arguments.length + 1];
        command[0] = "dcmdump";
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    static File createTempDir() {
        try {
            return Files.createTempDirectory("dataprocessor").toFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
