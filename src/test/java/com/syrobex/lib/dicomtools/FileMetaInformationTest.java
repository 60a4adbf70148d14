package com.syrobex.lib.dicomtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;
import com.archimed.dicom.DicomReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The transfer syntax and file meta information of Part 10 files, with dcmtk (img2dcm, dcmconv,
 * dcmdump) writing and reading the files on the other side.
 */
public class FileMetaInformationTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** Runs a dcmtk program and gives its standard output and error. */
    static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        assertEquals(String.join(" ", command) + ": " + output, 0, process.waitFor());
        return output;
    }

    static DicomObject readHeader(File file) throws IOException, DicomException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return new DicomReader().read(in, false);
        }
    }

    @Test
    public void transferSyntaxOfFilesWrittenByDcmtk() throws Exception {
        File bmp = mTemp.newFile("image.bmp");
        Files.write(bmp.toPath(), bmp(16, 8));
        File explicitLittle = new File(mTemp.getRoot(), "image.dcm");
        run("img2dcm", "-i", "BMP", bmp.getPath(), explicitLittle.getPath());
        assertEquals(8194, FileMetaInformation.getTransferSyntax(readHeader(explicitLittle)));

        String[] options = { "+ti", "+te", "+tb" };
        for (int i = 0; i < options.length; i++) {
            File converted = new File(mTemp.getRoot(), "converted" + i + ".dcm");
            run("dcmconv", options[i], explicitLittle.getPath(), converted.getPath());
            DicomObject header = readHeader(converted);
            assertEquals(options[i], 8193 + i, FileMetaInformation.getTransferSyntax(header));
            // each syntax's elements decode alike: rows 8, columns 16, 3 samples, RGB
            assertEquals(options[i], "8\\16\\3\\RGB",
                    header.getS(466) + "\\" + header.getS(467) + "\\" + header.get(461) + "\\" + header.getS(462));
        }
    }

    @Test
    public void metaInformationWrittenReadsBackWithDcmdump() throws Exception {
        String[] syntaxes = { "1.2.840.10008.1.2", "1.2.840.10008.1.2.1", "1.2.840.10008.1.2.2" };
        String[] names = { "=LittleEndianImplicit", "=LittleEndianExplicit", "=BigEndianExplicit" };
        for (int i = 0; i < syntaxes.length; i++) {
            DicomObject dataSet = new DicomObject();
            dataSet.set(62, "1.2.840.10008.5.1.4.1.1.2");
            dataSet.set(63, "1.2.826.0.1.3680043.2.1143.7");
            dataSet.set(148, "PID-7");
            dataSet.set(466, 2);
            FileMetaInformation.setFileMetaInformation(dataSet, syntaxes[i], "1.2.826.0.1.3680043.2.1143.99");

            File file = new File(mTemp.getRoot(), "meta" + i + ".dcm");
            try (OutputStream out = new FileOutputStream(file)) {
                dataSet.write(out, FileMetaInformation.getTransferSyntax(dataSet), true);
            }
            String dump = run("dcmdump", file.getPath());
            assertFalse(dump, dump.contains("W: ") || dump.contains("E: "));
            assertTrue(dump, dump.contains("(0002,0001) OB 00\\01"));
            assertTrue(dump, dump.contains("(0002,0002) UI =CTImageStorage"));
            assertTrue(dump, dump.contains("(0002,0003) UI [1.2.826.0.1.3680043.2.1143.7]"));
            assertTrue(dump, dump.contains("(0002,0010) UI " + names[i]));
            assertTrue(dump, dump.contains("(0002,0012) UI [1.2.826.0.1.3680043.2.1143.99]"));
            assertTrue(dump, dump.contains("(0002,0013) SH [IMS5-4-1-P279]"));
            assertTrue(dump, dump.contains("(0010,0020) LO [PID-7]"));
            assertTrue(dump, dump.contains("(0028,0010) US 2"));
        }
    }

    @Test
    public void sequencesOfDefinedAndUndefinedLengthInEachSyntax() throws Exception {
        File dump = mTemp.newFile("sequences.txt");
        Files.write(dump.toPath(), String.join("\n",
                "(0002,0010) UI =LittleEndianExplicit",
                "(0008,0016) UI =CTImageStorage",
                "(0008,0018) UI [1.2.3.4.5]",
                "(0008,1140) SQ (Sequence)",
                "(fffe,e000) na (Item)",
                "(0008,1155) UI [1.2.3.4.6]",
                "(0029,0010) LO [PRIVATE]",
                "(0029,1010) SQ (Sequence)",
                "(fffe,e000) na (Item)",
                "(0008,0100) SH [CODE-1]",
                "(fffe,e00d) na (ItemDelimitationItem)",
                "(fffe,e0dd) na (SequenceDelimitationItem)",
                "(fffe,e00d) na (ItemDelimitationItem)",
                "(fffe,e000) na (Item)",
                "(0008,1155) UI [1.2.3.4.7]",
                "(fffe,e00d) na (ItemDelimitationItem)",
                "(fffe,e0dd) na (SequenceDelimitationItem)",
                "(0010,0020) LO [PID-2]",
                "(0029,0010) LO [PRIVATE]",
                "(0029,1001) OB 01\\02\\03\\04",
                "(7fe0,0010) OW 0102\\0304").getBytes(StandardCharsets.ISO_8859_1));
        File original = new File(mTemp.getRoot(), "sequences.dcm");
        run("dump2dcm", dump.getPath(), original.getPath());

        String[][] options = { { "+ti", "-e" }, { "+ti", "+e" }, { "+te", "-e" }, { "+te", "+e" }, { "+tb", "+e" } };
        for (String[] option : options) {
            File file = new File(mTemp.getRoot(), "sequences" + option[0] + option[1] + ".dcm");
            run("dcmconv", option[0], option[1], original.getPath(), file.getPath());
            DicomObject dataSet;
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                dataSet = new DicomReader().read(in, true);
            }
            String name = option[0] + option[1];
            assertEquals(name, 2, dataSet.getSize(113));
            DicomObject item = (DicomObject) dataSet.get(113);
            assertEquals(name, dataSet, item.getParent());
            assertEquals(name, "1.2.3.4.6", item.getS(115));
            DicomObject nested = (DicomObject) item.getTag(0x0029, 0x1010);
            assertEquals(name, "CODE-1", nested.getS(90));
            assertEquals(name, "1.2.3.4.7", ((DicomObject) dataSet.get(113, 1)).getS(115));
            assertEquals(name, "PID-2", dataSet.getS(148));
            assertEquals(name, "[1, 2, 3, 4]", Arrays.toString((byte[]) dataSet.getTag(0x0029, 0x1001)));
            assertEquals(name, "[2, 1, 4, 3]", Arrays.toString((byte[]) dataSet.get(1184)));
        }
    }

    @Test
    public void metaInformationRules() throws Exception {
        DicomObject dataSet = new DicomObject();
        // no meta information: implicit VR little endian
        assertEquals(8193, FileMetaInformation.getTransferSyntax(dataSet));

        // the SOP instance UID comes from the data set, and there is none
        dataSet.set(62, "1.2.840.10008.5.1.4.1.1.7");
        try {
            FileMetaInformation.setFileMetaInformation(dataSet, "1.2.840.10008.1.2", "1.2.3");
            fail("meta information without SOP instance UID");
        } catch (DicomException expected) {
        }

        FileMetaInformation.setFileMetaInformation(dataSet, null, "1.2.3.4", "1.2.840.10008.1.2.4.91", "1.2.3");
        assertEquals(8197, FileMetaInformation.getTransferSyntax(dataSet));
        dataSet.getFileMetaInformation().set(31, "1.2.840.10008.1.2.4.50");
        try {
            FileMetaInformation.getTransferSyntax(dataSet);
            fail("a transfer syntax the toolkit does not know");
        } catch (DicomException expected) {
        }
    }

    /** A 24-bit BMP with a colour ramp. */
    private static byte[] bmp(int width, int height) {
        int rowSize = (width * 3 + 3) / 4 * 4;
        ByteBuffer bmp = ByteBuffer.allocate(54 + rowSize * height).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54);
        bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24);
        bmp.putInt(0).putInt(rowSize * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < rowSize; x++) {
                bmp.put((byte) (x < width * 3 ? x * 5 + y * 20 : 0));
            }
        }
        return bmp.array();
    }
}
