/*
 * Decodes JPEG 2000 pixel data by running an external kdu_expand executable on temporary files.
 * decode writes the compressed bytes to a .j2c file in a fresh temporary directory and reads the
 * image size, component count and bit depth through the Kakadu JNI classes. It then rejects
 * layouts other than grey or 8-bit three-component, creates one raw output file per component and
 * runs the tool while its output is drained. The raw files are read back into one array, copied as
 * is for one component or interleaved byte by byte for three. The temporary directory is removed
 * whether decoding succeeds or fails.
 */
package com.syrobex.viewer.dicomstorage;

import FileUtilities.FileOperations;

import StreamUtilities.StreamGobbler;

import com.archimed.dicom.DicomException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.syrobex.lib.dicomtools.PixelDataDecoder;
import com.syrobex.lib.imaging.ImageSampleModel;
import com.syrobex.lib.logging.DebugManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.function.Consumer;

import kdu_jni.KduException;
import kdu_jni.Kdu_codestream;
import kdu_jni.Kdu_dims;
import kdu_jni.Kdu_simple_file_source;

public class KduExpandJpeg2kDecoder implements PixelDataDecoder {

    /**
     * Used both as the executable to run and as the label in the output gobblers and in error
     * messages.
     */
    private final String mKduExpandPath;
    private final TempDirCreator mTempDirCreator;

    public KduExpandJpeg2kDecoder(String kduExpandPath, TempDirCreator tempDirCreator) {
        mKduExpandPath = Objects.requireNonNull(kduExpandPath);
        mTempDirCreator = Objects.requireNonNull(tempDirCreator);
    }

    @Override
    public DecodingResult decode(byte[] compressedPixelData) throws IOException {
        // A new uniquely named directory inside the creator's directory, so concurrent decodes
        // never share files.
        Path tempFilesDirectory = Files.createTempDirectory(mTempDirCreator.createTempDir(), null);
        try {
            Path inFile = writeJ2cTempFile(compressedPixelData, tempFilesDirectory);
            ImageSampleModel imageParameters = readPixelDataParameters(inFile.toFile().getAbsolutePath());
            checkPixelDataParameters(imageParameters);
            File[] outFiles = createOutputFiles(imageParameters, tempFilesDirectory);

            runKduExpand(inFile.toFile().getAbsolutePath(), outFiles);

            return DecodingResult.createIntegralResult(readComponentFiles(imageParameters, outFiles));
        } catch (KduException | DicomException | InterruptedException | FileNotFoundException e) {
            DebugManager.getDefault().printException("Error while decoding jpeg2000", e);
            throw new IOException(e);
        } finally {
            FileOperations.removeDirectory(tempFilesDirectory.toFile());
        }
    }

    private void runKduExpand(String inputFile, File... outputFiles) throws IOException, InterruptedException {
        // Joiner uses each File's toString, e.g.
        // "/t/rawPxl1.rawl,/t/rawPxl2.rawl,/t/rawPxl3.rawl". The order of the files is the
        // component order that readComponentFiles relies on.
        String outFilesList = Joiner.on(",").join(outputFiles);
        String[] expandCommand = buildExpandCommand(inputFile, outFilesList);
        Process expand = launchCommand(expandCommand);
        // Blocks until the tool exits; the gobbler threads started in launchCommand keep reading
        // its output meanwhile.
        int returnCode = expand.waitFor();
        checkExitCode(returnCode);
    }

    @VisibleForTesting
    static void checkPixelDataParameters(ImageSampleModel parameters) throws IOException {
        int components = parameters.getImageSamplesPerPixel();
        int bitDepth = parameters.getImageBitDepth();
        if (components != 1 && components != 3) {
            throw new IOException("Unsupported number of components: " + components);
        }

        if (components == 3 && bitDepth != 8) {
            throw new IOException("Unsupported bit depth for color image: " + bitDepth);
        }
    }

    /**
     * Width and height come from component 0's dimensions, and bit depth from component 0.
     * Resources close in reverse order of declaration: the codestream is destroyed first, then the
     * file source is closed and its native object freed.
     */
    private static ImageSampleModel readPixelDataParameters(String inputFile) throws KduException {
        Kdu_simple_file_source input = new Kdu_simple_file_source(inputFile);
        Kdu_codestream codestream = new Kdu_codestream();
        // KduAutoCloseable narrows close to KduException, so these lambdas can serve as
        // try-with-resources resources.
        try (KduAutoCloseable fileSourceCloser = () -> { input.Close(); input.Native_destroy(); };
             KduAutoCloseable codestreamCloser = () -> codestream.Destroy()) {

            codestream.Create(input);
            Kdu_dims siz = new Kdu_dims();

            codestream.Get_dims(0, siz);
            return new ImageSampleModel(siz.Access_size().Get_x(), siz.Access_size().Get_y(),
                    codestream.Get_num_components(), codestream.Get_bit_depth(0));
        }
    }

    private static File[] createOutputFiles(ImageSampleModel parameters, Path tempFilesDirectory) throws DicomException, IOException {
        int numComponents = parameters.getImageSamplesPerPixel();
        File[] outputFiles = new File[numComponents];
        for (int i = 0; i < numComponents; i++) {
            // Each file is created empty in the call's temporary directory, one per component, for
            // the tool to write into.
            outputFiles[i] = Files.createTempFile(tempFilesDirectory, "rawPxl", ".rawl").toFile();
        }
        return outputFiles;
    }


    private void checkExitCode(int returnCode) throws IOException {
        // Any exit code but zero is an error.
        if (returnCode != 0) {
            throw new IOException("Error invoking " + mKduExpandPath + ". Exit code: " + returnCode);
        }
    }

    private String[] buildExpandCommand(String inputFile, String outputFiles) {
        return new String[] {mKduExpandPath, "-quiet", "-precise", "-i", inputFile, "-o", outputFiles};
    }

    private Process launchCommand(String[] command) throws IOException {
        Process expand = Runtime.getRuntime().exec(command);
        // Closing the tool's standard input straight away means it sees end-of-input if it ever
        // reads from it.
        expand.getOutputStream().close();
        consumeProcessOutput(expand);
        return expand;
    }

    private void consumeProcessOutput(Process process) {
        consumeOutput(process.getInputStream());
        consumeOutput(process.getErrorStream());
    }

    private void consumeOutput(InputStream output) {
        StreamGobbler gobbler = new StreamGobbler(output, mKduExpandPath, null);
        gobbler.start();
    }

    private static Path writeJ2cTempFile(byte[] pixelData, Path tempFilesDirectory) throws IOException {
        Path tempJ2cFile = Files.createTempFile(tempFilesDirectory, "image", ".j2c");
        // The temporary file was created empty, so writing without TRUNCATE_EXISTING still leaves
        // exactly these bytes in it.
        Files.write(tempJ2cFile, pixelData, StandardOpenOption.CREATE);
        return tempJ2cFile;
    }

    private static byte[] readComponentFiles(ImageSampleModel parameters, File... raws) throws IOException {
        // checkPixelDataParameters has already limited the component count to 1 or 3 before this
        // dispatch.
        if (parameters.getImageSamplesPerPixel() == 1) {
            return readMonochromeImageFile(raws[0]);
        } else if (parameters.getImageSamplesPerPixel() == 3) {
            return readRGBFiles(raws[0], raws[1], raws[2]);
        } else {
            throw new IllegalStateException("Unsupported number of components: " + parameters.getImageSamplesPerPixel());
        }
    }

    @VisibleForTesting
    static byte[] readMonochromeImageFile(File rawl) throws IOException {
        // The grey image is the whole raw file copied byte for byte, so the array length equals
        // the file length.
        byte[] imageData = new byte[(int) rawl.length()];
        readComponentImageFile(rawl, imageData, (MappedByteBuffer rawlBuffer) -> rawlBuffer.get(imageData));
        return imageData;
    }

    private static void readComponentImageFile(File rawl, byte[] imageData, Consumer<MappedByteBuffer> doWithContent) throws IOException, FileNotFoundException {
        try (RandomAccessFile raf = new RandomAccessFile(rawl, "r");
             FileChannel fc = raf.getChannel()) {

            // Maps the entire file read-only; the consumer runs while the channel is still open.
            MappedByteBuffer rawlBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            doWithContent.accept(rawlBuffer);
        }
    }

    @VisibleForTesting
    static byte[] readRGBFiles(File r, File g, File b) throws IOException {
        // Sized from the red file alone, so the green and blue files must have r's length for the
        // interleave to fill the array exactly.
        byte[] imageData = new byte[(int) (r.length() * 3)];
        // Offsets 0, 1 and 2 place each pixel's red, green and blue bytes next to each other.
        readComponentImageFile(r, imageData, (MappedByteBuffer rBuff) -> readComponentData(imageData, 0,  rBuff));
        readComponentImageFile(g, imageData, (MappedByteBuffer gBuff) -> readComponentData(imageData, 1,  gBuff));
        readComponentImageFile(b, imageData, (MappedByteBuffer bBuff) -> readComponentData(imageData, 2,  bBuff));
        return imageData;
    }

    private static void readComponentData(byte[] imageData, int startFrom, ByteBuffer componentBuff) {
        readComponentData(imageData, startFrom, 4096, componentBuff);
    }

    @VisibleForTesting
    static void readComponentData(byte[] imageData, int startFrom, int chunkSize, ByteBuffer componentBuff) {
        int destIdx = startFrom;
        byte[] compBuff = new byte[chunkSize];
        while (componentBuff.hasRemaining()) {
            int chunkToRead = Math.min(componentBuff.remaining(), chunkSize);
            componentBuff.get(compBuff, 0, chunkToRead);
            for (int i = 0; i < chunkToRead; i++, destIdx = destIdx+3) {
                imageData[destIdx] = compBuff[i];
            }
        }
    }

    @FunctionalInterface
    private interface KduAutoCloseable extends AutoCloseable
    {
        @Override
        void close() throws KduException;
    }

    @FunctionalInterface
    public interface TempDirCreator {
        Path createTempDir() throws IOException;
    }
}
