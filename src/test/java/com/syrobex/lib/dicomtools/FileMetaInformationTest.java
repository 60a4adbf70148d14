/*
 * Checks that FileMetaInformation builds Part 10 meta information for each of the three
 * uncompressed transfer syntaxes, and that dcm's dcmdump accepts the written file. It also checks
 * the rules for reading the transfer syntax back. The first test fills a small data set, adds meta
 * information, writes the file with the syntax that getTransferSyntax derives from that meta
 * information, and then matches fixed lines of the dump. The second test works only on the data
 * set in memory.
 */
package com.syrobex.lib.dicomtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The transfer syntax and file meta information of Part 10 files, with dcmtk's dcmdump reading the
 * files on the other side.
 */
public class FileMetaInformationTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void metaInformationWrittenReadsBackWithDcmdump() throws Exception {
        // The two arrays run in parallel: syntaxes[i] is the UID passed to setFileMetaInformation,
        // and names[i] is the name dcmdump prints for it in (0002,0010).
        String[] syntaxes = { "1.2.840.10008.1.2", "1.2.840.10008.1.2.1", "1.2.840.10008.1.2.2" };
        String[] names = { "=LittleEndianImplicit", "=LittleEndianExplicit", "=BigEndianExplicit" };
        for (int i = 0; i < syntaxes.length; i++) {
            DicomObject dataSet = new DicomObject();
            dataSet.set(62, "1.2.840.10008.5.1.4.1.1.2");
            dataSet.set(63, "1.2.826.0.1.3680043.2.1143.7");
            dataSet.set(148, "PID-7");
            dataSet.set(466, 2);
            // The last argument is expected back as (0002,0012). The value set under 63 is
            // expected back as (0002,0003), so the meta information takes the instance UID from
            // the data set.
            FileMetaInformation.setFileMetaInformation(dataSet, syntaxes[i], "1.2.826.0.1.3680043.2.1143.99");

            File file = new File(mTemp.getRoot(), "meta" + i + ".dcm");
            try (OutputStream out = new FileOutputStream(file)) {
                // The syntax is read back from the meta information just set, so if the written
                // bytes do not match the declared (0002,0010), dcmdump reports a warning or an
                // error.
                dataSet.write(out, FileMetaInformation.getTransferSyntax(dataSet), true);
            }
            String dump = DcmtkTestFiles.run(null, "dcmdump", file.getPath());
            // Any warning or error line fails the test, and the whole dump becomes the failure
            // message.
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

        // This overload takes more arguments and succeeds although the data set still holds
        // nothing under 63. getTransferSyntax then gives the toolkit's code for the fourth
        // argument.
        FileMetaInformation.setFileMetaInformation(dataSet, null, "1.2.3.4", "1.2.840.10008.1.2.4.91", "1.2.3");
        assertEquals(8197, FileMetaInformation.getTransferSyntax(dataSet));
        // Index 31 of the meta information is overwritten with a UID the toolkit has no code for,
        // so reading the transfer syntax must now throw a DicomException.
        dataSet.getFileMetaInformation().set(31, "1.2.840.10008.1.2.4.50");
        try {
            FileMetaInformation.getTransferSyntax(dataSet);
            fail("a transfer syntax the toolkit does not know");
        } catch (DicomException expected) {
        }
    }
}
