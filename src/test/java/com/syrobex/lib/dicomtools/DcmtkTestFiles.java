/*
 * Builds DICOM and JPEG 2000 test inputs by running dcmtk and OpenJPEG programs through run(),
 * which fails the test unless the program exits with 0. Every output file goes into a directory
 * the caller gives.
 */
package com.syrobex.lib.dicomtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Makes and reads test images at test time with dcmtk's programs and OpenJPEG's opj_compress.
 */
public class DcmtkTestFiles {
    private DcmtkTestFiles() {
    }

    /**
     * A dump2dcm header of an image; the pixel data line follows.
     */
    public static String imageDump(int samplesPerPixel, int planar, int rows, int columns, int bitsAllocated,
            int bitsStored, int signed, int frames) {
        // Photometric interpretation is MONOCHROME2 for one sample per pixel and RGB otherwise.
        // High Bit is bitsStored - 1, so 12 bits stored gives a high bit of 11.
        return "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [1.2.826.0.1.3680043.2.1]\n"
                + "(0028,0002) US " + samplesPerPixel + "\n(0028,0004) CS ["
                + (samplesPerPixel == 1 ? "MONOCHROME2" : "RGB") + "]\n(0028,0006) US " + planar
                + "\n(0028,0008) IS [" + frames + "]\n(0028,0010) US " + rows + "\n(0028,0011) US " + columns
                + "\n(0028,0100) US " + bitsAllocated + "\n(0028,0101) US " + bitsStored + "\n(0028,0102) US "
                + (bitsStored - 1) + "\n(0028,0103) US " + signed + "\n";
    }

    /**
     * A Part 10 file from a dump whose pixel data line names the file "=pixels" (the given bytes,
     * read as little endian words when OW; none when null), written with the dump2dcm options (+te,
     * +tb, +ti).
     */
    public static File dump2dcm(File dir, String name, String dump, byte[] pixels, String... options)
            throws IOException, InterruptedException {
        if (pixels != null) {
            // The file is named "pixels" so that the dump's "=pixels" line finds it; dump2dcm runs
            // in dir, so relative names resolve there.
            Files.write(new File(dir, "pixels").toPath(), pixels);
        }
        Files.write(new File(dir, name + ".txt").toPath(), dump.getBytes(StandardCharsets.US_ASCII));
        // The command is dump2dcm, the options, the dump, then the output. With the one option +te
        // it has 4 entries.
        String[] command = new String[options.length + 3];
        command[0] = "dump2dcm";
        System.arraycopy(options, 0, command, 1, options.length);
        command[options.length + 1] = name + ".txt";
        command[options.length + 2] = name + ".dcm";
        run(dir, command);
        return new File(dir, name + ".dcm");
    }

    /**
     * A JPEG 2000 codestream, written to the named file, of a binary PGM, PPM or PAM image.
     */
    public static byte[] opjCompress(File dir, String name, String pnmHeader, byte[] samples)
            throws IOException, InterruptedException {
        // The type comes from the PNM magic: P5 gives pgm, P6 gives ppm, anything else pam.
        String type = pnmHeader.startsWith("P5") ? "pgm" : pnmHeader.startsWith("P6") ? "ppm" : "pam";
        File pnm = new File(dir, "in." + type);
        byte[] header = pnmHeader.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[header.length + samples.length];
        System.arraycopy(header, 0, data, 0, header.length);
        System.arraycopy(samples, 0, data, header.length, samples.length);
        Files.write(pnm.toPath(), data);
        // opj_compress writes the codestream to name in dir, which is read back in full.
        run(dir, "opj_compress", "-n", "1", "-i", pnm.getName(), "-o", name);
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    /**
     * A secondary capture file made from a small BMP by img2dcm, with the given UIDs, Study ID and
     * Accession Number set by dcmodify.
     */
    public static File makeDicomFile(File file, String study, String series, String sop, String studyId,
            String accessionNumber) throws Exception {
        file.getParentFile().mkdirs();
        File bmp = new File(file.getPath() + ".bmp");
        // A black 4 x 4 BMP is written next to the target file and deleted once img2dcm has used
        // it.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_3BYTE_BGR), "bmp", bmp);
        run(null, "img2dcm", "-i", "BMP", bmp.getPath(), file.getPath());
        // -nb keeps dcmodify from leaving a backup file, and each -i inserts or replaces one tag.
        // The patient ID is always PATIENT1.
        run(null, "dcmodify", "-nb", "-i", "(0020,000D)=" + study, "-i", "(0020,000E)=" + series, "-i",
                "(0008,0018)=" + sop, "-i", "(0010,0020)=PATIENT1", "-i", "(0020,0010)=" + studyId, "-i",
                "(0008,0050)=" + accessionNumber, file.getPath());
        // The test fails if the temporary BMP cannot be deleted.
        assertTrue(bmp.delete());
        return file;
    }

    /**
     * The pixel data as dcmdump writes it out, into a new folder in dir: the value, or each fragment
     * after the offset table.
     */
    public static byte[] pixelData(File file, File dir) throws Exception {
        // Every call uses a new folder, so parts of an earlier dump do not mix in.
        File parts = Files.createTempDirectory(dir.toPath(), "pixels").toFile();
        run(null, "dcmdump", "-q", "+W", parts.getPath(), file.getPath());
        File[] names = parts.listFiles();
        // The parts are sorted by name. With more than one part, the first is skipped as the
        // offset table and the rest are joined in that order.
        Arrays.sort(names);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = names.length > 1 ? 1 : 0; i < names.length; i++) {
            out.write(Files.readAllBytes(names[i].toPath()));
        }
        return out.toByteArray();
    }

    /**
     * Runs a program in dir (null: the working directory) and gives its standard output and error;
     * it must exit with 0.
     */
    public static String run(File dir, String... command) throws IOException, InterruptedException {
        // Merging standard error into standard output lets one read drain both, so a full error
        // pipe cannot stall the program.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // ISO-8859-1 maps every byte to one char, so decoding the output never fails.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        // On a nonzero exit the message shows the whole command and its output.
        assertEquals(String.join(" ", command) + ": " + output, 0, process.waitFor());
        return output;
    }
}
