/*
 * Acts as a consumer called in a fixed order: startProcessing once with the header,
 * processNextImage once per frame, finishProcessing once, and then getDicomHeader. startProcessing
 * sets the file meta information, drops the pixel data element and writes the encoded header at
 * offset 0; the first frame adds the pixel data element header and the preview, and every frame is
 * streamed straight to the file through its channel. finishProcessing rewrites the header when its
 * size is unchanged, patches the native pixel data length or closes the encapsulated sequence, and
 * deletes the file when any step failed or frames are short. Counters and flags are never reset,
 * so an instance handles a single object.
 */
package com.syrobex.viewer.dicomscp;

import StringUtilities.StringCheck;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;
import com.archimed.dicom.IllegalValueException;
import com.archimed.dicom.UID;
import com.syrobex.lib.dicomtools.FileMetaInformation;
import com.syrobex.lib.dicomtools.JdtUtil;
import com.syrobex.lib.dicomtools.Uid;
import com.syrobex.lib.logging.DebugManager;
import com.syrobex.tools.lib.backgroundthread.BackgroundTask;
import com.syrobex.viewer.dicomstorage.DicomFileOperations;
import com.syrobex.viewer.dicomstorage.DicomStorageUtilities;
import com.syrobex.viewer.dicomstorage.preview.PreviewFileOperations;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

/**
 * Writes a DICOM object, as its producer hands it over, into a Part 10 file in the output transfer
 * syntax: the header with file meta information (this implementation's class UID, the calling AE
 * as Source AE Title), then the pixel data frame by frame as received, native or encapsulated. The
 * first frame also gives a PNG preview of at most 128 pixels a side.
 */
public class DataProcessor implements DicomObjectConsumer {

    /**
     * Where the file of a header goes, and its preview.
     */
    public interface DicomFileProvider {
        File getFile(DicomObject dicomObject) throws DicomException, IOException;

        /**
         * The preview file of the header, null for none.
         */
        File getPreviewFile(DicomObject dicomObject) throws DicomException, IOException;
    }

    /**
     * The header's series directory file SOP.dcm.new, and SOP.png in the spool for the preview.
     */
    public static class SeriesDirectoryFileProvider implements DicomFileProvider {
        private final DicomFileOperations mFileOperations;

        public SeriesDirectoryFileProvider(DicomFileOperations fileOperations) {
            mFileOperations = fileOperations;
        }

        @Override
        public File getFile(DicomObject dicomObject) throws DicomException {
            return DicomFileOperations.getNewSopInstanceFile(mFileOperations.getSeriesDirectory(dicomObject), getSopInstanceUid(dicomObject));
        }

        @Override
        public File getPreviewFile(DicomObject dicomObject) throws DicomException {
            return PreviewFileOperations.getPreviewFile(mFileOperations.getBaseSpoolDirectory(), getSopInstanceUid(dicomObject));
        }
    }

    /**
     * Longest side of the preview in pixels; smaller frames keep their size.
     */
    private static final int PREVIEW_SIZE = 128;
    // 34 source AE title (0002,0016), 462 photometric interpretation, 476 bits stored,
    // 1184 pixel data
    private static final int SOURCE_AE_TITLE = 34;
    private static final int PHOTOMETRIC_INTERPRETATION = 462;
    private static final int BITS_STORED = 476;
    private static final int PIXEL_DATA = 1184;
    /**
     * Appended after encapsulated frames unless the last frame already ends with these eight
     * bytes.
     */
    private static final byte[] SEQUENCE_DELIMITER = {(byte) 0xFE, (byte) 0xFF, (byte) 0xDD, (byte) 0xE0, 0, 0, 0, 0};

    private final DicomFileProvider mFileProvider;
    private final String mCallingAeTitle;
    private DicomObject mDicomHeader;
    /**
     * Transfer syntax constant used to encode the header, to choose native or encapsulated pixel
     * data and to pick the byte order of the length.
     */
    private int mOutputTransferSyntax;
    private File mFile;
    private File mPreviewFile;
    private RandomAccessFile mOutput;
    /**
     * Frame count read from the header at start; fewer frames written means the file is deleted.
     */
    private int mExpectedFrames;
    private int mFramesWritten = 0;
    /**
     * Length of the header as first written at offset 0.
     */
    private int mHeaderLength;
    /**
     * File offset of the native pixel data length field; stays -1 for encapsulated data, whose
     * length is undefined and needs no patching.
     */
    private long mLengthFieldPosition = -1;
    private long mPixelDataLength = 0;
    /**
     * Set from each frame in turn, so only the last frame decides whether the delimiter is still
     * needed.
     */
    private boolean mEndsWithDelimiter = false;
    /**
     * Set by any failure, so finishProcessing skips completing the pixel data and deletes the
     * file.
     */
    private boolean mFailed = false;
    /**
     * Counts each file byte once: a rewrite subtracts the bytes it overwrites before writing them
     * again.
     */
    private long mBytesWritten = 0;
    private long mDiskWriteTimeNanos = 0;

    /**
     * @param callingAeTitle the Source AE Title to write; when blank the header's own is kept
     */
    public DataProcessor(DicomFileProvider fileProvider, String callingAeTitle) {
        mFileProvider = fileProvider;
        mCallingAeTitle = callingAeTitle;
    }

    /**
     * A task that imports a DICOM file as if it had been received: every frame is decoded, the
     * file is written into its series directory and installed into storage.
     */
    public static BackgroundTask createDataProcessingTask(final File file, final DicomFileOperations fileOps, final boolean deleteSource) {
        return new BackgroundTask() {
            @Override
            public void run() throws Exception {
                DicomFileProvider fileProvider = new SeriesDirectoryFileProvider(fileOps);
                // A null calling AE title keeps the Source AE Title found in the file's own meta
                // information.
                DataProcessor processor = new DataProcessor(fileProvider, null);
                new FileDicomObjectProducer(file).processDicomObject(processor);
                // Throws when fewer frames arrived than the header promised, so nothing is
                // installed and the source file is kept.
                DicomObject dicomObject = processor.getDicomHeader();
                DicomStorageUpdater.getInstance().installNewSop(dicomObject, fileProvider.getFile(dicomObject),
                        fileOps.getSeriesDirectory(dicomObject), fileOps.getBaseSpoolDirectory());
                DebugManager.getDefault().printTrace("Imported " + file);
                // The source is deleted only after the install returned; a failed delete is only
                // logged.
                if (deleteSource && !file.delete()) {
                    DebugManager.getDefault().printWarning("Unable to delete imported file " + file);
                }
            }

            @Override
            public String toString() {
                // Names the task in the scheduler's failure log, which joins the task into its
                // message.
                return "import of " + file;
            }
        };
    }

    /**
     * Must run first: it opens the output and sets the transfer syntax, frame count and header
     * that the other methods read.
     */
    @Override
    public void startProcessing(DicomObject dicomHeader, int outputTransferSyntax) throws DicomException, IOException {
        mDicomHeader = dicomHeader;
        mOutputTransferSyntax = outputTransferSyntax;
        try {
            // The caller's title wins; a blank one falls back to the title already in the header's
            // meta information, read before that is set again below.
            String sourceAeTitle = mCallingAeTitle;
            DicomObject previousMetaInformation = dicomHeader.getFileMetaInformation();
            if (StringCheck.isStringBlank(sourceAeTitle) && previousMetaInformation != null) {
                sourceAeTitle = previousMetaInformation.getS(SOURCE_AE_TITLE);
            }
            FileMetaInformation.setFileMetaInformation(dicomHeader, UID.getUIDEntry(outputTransferSyntax).getValue(),
                    Uid.IMS_IMPLEMENTATION_CLASS_UID);
            if (!StringCheck.isStringBlank(sourceAeTitle)) {
                dicomHeader.getFileMetaInformation().set(SOURCE_AE_TITLE, sourceAeTitle.trim());
            }
            // The pixel data is written from the frames.
            dicomHeader.remove(PIXEL_DATA);
            // Fixed here; finishProcessing and getDicomHeader compare the frames written against
            // it.
            mExpectedFrames = DicomScpUtilities.getNumberOfFrames(dicomHeader);

            mFile = mFileProvider.getFile(dicomHeader);
            // If the directories cannot be made, the open below fails with FileNotFoundException.
            mFile.getParentFile().mkdirs();
            mOutput = new RandomAccessFile(mFile, "rw");
            // Truncates an existing file of the same name, so no old bytes trail the new content.
            mOutput.setLength(0);
            byte[] header = getHeaderBytes();
            mHeaderLength = header.length;
            write(ByteBuffer.wrap(header));
        } catch (IllegalValueException e) {
            mFailed = true;
            throw new DicomException("Unknown output transfer syntax " + outputTransferSyntax);
        } catch (DicomException | IOException | RuntimeException e) {
            // Every failure marks the processor failed before rethrowing, so finishProcessing
            // deletes the partial file.
            mFailed = true;
            throw e;
        }
    }

    /**
     * Called once per frame, in order, after startProcessing opened the file.
     */
    @Override
    public void processNextImage(ImageData image) throws DicomException, IOException {
        try {
            boolean encapsulated = JdtUtil.isEncapsulatedTransferSyntax(mOutputTransferSyntax);
            // The pixel data element header and the preview come from the first frame only.
            if (mFramesWritten == 0) {
                writePixelDataHeader(encapsulated);
                writePreview(image);
            }
            // Encapsulated syntaxes take the encoded frame bytes, native ones the decoded samples.
            ByteBuffer data = encapsulated ? image.getCompressedData() : image.getUncompressedData();
            if (data == null) {
                throw new DicomException("Frame " + mFramesWritten + " has no " + (encapsulated ? "encoded" : "native") + " data");
            }
            // Duplicated so that writing through the channel moves only this copy's position,
            // leaving the image's buffer as the caller passed it.
            data = data.duplicate();
            // Counted before writing, as the write leaves the copy with nothing remaining.
            mPixelDataLength += data.remaining();
            mEndsWithDelimiter = endsWithDelimiter(data);
            write(data);
            mFramesWritten++;
        } catch (DicomException | IOException | RuntimeException e) {
            mFailed = true;
            throw e;
        }
    }

    /**
     * Completes the pixel data and closes the file. A file that did not receive every frame is
     * deleted with its preview; getDicomHeader then reports it, so that a failure the producer is
     * throwing when it calls this is not hidden by that report.
     */
    @Override
    public void finishProcessing() throws DicomException, IOException {
        // Null when the file was never opened or this method already ran, so a second call does
        // nothing.
        if (mOutput == null) {
            return;
        }
        try {
            // Zero frames leave no pixel data element to complete, and a failed run is not
            // completed.
            if (!mFailed && mFramesWritten > 0) {
                finishPixelData();
            }
        } catch (DicomException | IOException | RuntimeException e) {
            mFailed = true;
            throw e;
        } finally {
            // The file is closed on every path, including when completing the pixel data throws.
            mOutput.close();
            mOutput = null;
            // Example: three frames expected and two written delete the file even without any
            // failure.
            if (mFailed || mFramesWritten < mExpectedFrames) {
                deleteOutput();
            }
        }
    }

    /**
     * The header as written, with its file meta information.
     * @throws DicomException when the producer handed over fewer frames than the header has (the
     *         file was deleted)
     */
    public DicomObject getDicomHeader() throws DicomException {
        if (mFramesWritten < mExpectedFrames && !mFailed) {
            throw new DicomException("Received " + mFramesWritten + " of " + mExpectedFrames + " frames of " + mFile.getName());
        }
        return mDicomHeader;
    }

    public long getBytesWritten() {
        return mBytesWritten;
    }

    public long getDiskWriteTimeMillis() {
        // Truncates: 2,999,999 ns reports 2 ms.
        return mDiskWriteTimeNanos / 1000000;
    }

    /**
     * Frames are written from wherever their buffer starts, so no room is needed in front.
     */
    @Override
    public int getOffsetHint() {
        return 0;
    }

    private void writePixelDataHeader(boolean encapsulated) throws DicomException, IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        if (encapsulated) {
            // Length -1 marks the undefined length used for encapsulated data, which the delimiter
            // ends at finish.
            DicomObject.writeElementHeader(header, mOutputTransferSyntax, 0x7FE0, 0x0010, "OB", -1);
        } else {
            // OW for samples of more than one byte, OB otherwise.
            String vr = DicomScpUtilities.getBytesPerSample(mDicomHeader) > 1 ? "OW" : "OB";
            // Example: a 12-byte element header starting at offset 1000 places the length field at
            // 1008, computed before the write moves the file pointer.
            DicomObject.writeElementHeader(header, mOutputTransferSyntax, 0x7FE0, 0x0010, vr, 0);
            // the length, the last 4 bytes of the header, is set once all frames are written
            mLengthFieldPosition = mOutput.getFilePointer() + header.size() - 4;
        }
        write(ByteBuffer.wrap(header.toByteArray()));
    }

    private byte[] getHeaderBytes() throws DicomException, IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // Encoded in the output transfer syntax; called at start and again at finish, so the two
        // encodings can be compared by length.
        mDicomHeader.write(header, mOutputTransferSyntax, true);
        return header.toByteArray();
    }

    private void finishPixelData() throws DicomException, IOException {
        // The producer may have changed header values while handing over the frames (the image
        // integrity flags); the header is written again when its length is the same.
        byte[] header = getHeaderBytes();
        // A header of another length would overlap the pixel data, so it is then left as first
        // written.
        if (header.length == mHeaderLength) {
            rewrite(0, ByteBuffer.wrap(header));
        }
        // Negative means encapsulated: the sequence is closed with the delimiter unless the last
        // frame already wrote it, and there is no length to patch.
        if (mLengthFieldPosition < 0) {
            if (!mEndsWithDelimiter) {
                write(ByteBuffer.wrap(SEQUENCE_DELIMITER));
            }
            return;
        }
        // Odd-length native data gets one zero byte, since DICOM values have even length; 4,097
        // bytes become 4,098.
        if (mPixelDataLength % 2 != 0) {
            write(ByteBuffer.wrap(new byte[1]));
            mPixelDataLength++;
        }
        ByteBuffer length = ByteBuffer.allocate(4);
        length.order(JdtUtil.isLittleEndian(mOutputTransferSyntax) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        // The absolute put leaves the position at 0, so rewrite writes all 4 bytes, in the byte
        // order the transfer syntax uses.
        length.putInt(0, (int) mPixelDataLength);
        rewrite(mLengthFieldPosition, length);
    }

    /**
     * Writes bytes over ones already written (and counted).
     */
    private void rewrite(long position, ByteBuffer data) throws IOException {
        // The end is remembered so any later write goes on from where the file had reached.
        long end = mOutput.getFilePointer();
        mOutput.seek(position);
        // Subtracted ahead because write adds the same count again, leaving the total unchanged.
        mBytesWritten -= data.remaining();
        write(data);
        mOutput.seek(end);
    }

    private static boolean endsWithDelimiter(ByteBuffer data) {
        if (data.remaining() < SEQUENCE_DELIMITER.length) {
            return false;
        }
        // Absolute reads back from the limit leave the buffer's position as it is; with limit 100
        // bytes 92 to 99 are compared.
        int start = data.limit() - SEQUENCE_DELIMITER.length;
        for (int i = 0; i < SEQUENCE_DELIMITER.length; i++) {
            if (data.get(start + i) != SEQUENCE_DELIMITER[i]) {
                return false;
            }
        }
        return true;
    }

    private void write(ByteBuffer data) throws IOException {
        long start = System.nanoTime();
        // Taken before the loop, which drains the buffer.
        int count = data.remaining();
        // A channel write may take fewer bytes than remain, so it loops; the channel shares the
        // RandomAccessFile's position, so seek and getFilePointer apply to it.
        while (data.hasRemaining()) {
            mOutput.getChannel().write(data);
        }
        mDiskWriteTimeNanos += System.nanoTime() - start;
        mBytesWritten += count;
    }

    private void deleteOutput() {
        if (mFile != null && mFile.exists() && !mFile.delete()) {
            DebugManager.getDefault().printWarning("Unable to delete incomplete file " + mFile);
        }
        // mPreviewFile is set only when the PNG was written, so a preview never made is not looked
        // for.
        if (mPreviewFile != null && mPreviewFile.exists() && !mPreviewFile.delete()) {
            DebugManager.getDefault().printWarning("Unable to delete preview " + mPreviewFile);
        }
    }

    /**
     * A preview that cannot be made is logged; the DICOM file does not depend on it.
     */
    private void writePreview(ImageData image) {
        try {
            File previewFile = mFileProvider.getPreviewFile(mDicomHeader);
            // A null preview file skips decoding the frame.
            BufferedImage preview = previewFile == null ? null : createPreview(image);
            if (preview == null) {
                return;
            }
            previewFile.getParentFile().mkdirs();
            // ImageIO.write returns false when no PNG writer is found; the file is then not
            // recorded for deletion.
            if (ImageIO.write(preview, "png", previewFile)) {
                mPreviewFile = previewFile;
            }
        } catch (Exception e) {
            DebugManager.getDefault().printException("Unable to write the preview of " + mFile, e);
        }
    }

    /**
     * The frame scaled (nearest sample) to fit 128 x 128: grey levels stretched from the lowest to
     * the highest sample, colour samples taken as RGB. Null when the samples cannot be read.
     */
    private BufferedImage createPreview(ImageData image) throws DicomException {
        ByteBuffer source = image.getUncompressedData();
        int rows = getInt(DicomScpUtilities.ROWS);
        int columns = getInt(DicomScpUtilities.COLUMNS);
        int samples = DicomScpUtilities.getSamplesPerPixel(mDicomHeader);
        int bytesPerSample = DicomScpUtilities.getBytesPerSample(mDicomHeader);
        // Returns null for what it cannot draw; missing or unparseable rows and columns read as 0
        // through getInt, and the size check is done in long so a large product cannot overflow
        // int and pass.
        if (source == null || rows <= 0 || columns <= 0 || (samples != 1 && samples != 3) || bytesPerSample < 1 || bytesPerSample > 2
                || (long) rows * columns * samples * bytesPerSample > source.remaining()) {
            return null;
        }
        // decoded frames are little endian samples, interleaved
        boolean decoded = image.getCompressedData() != null;
        ByteBuffer data = source.duplicate().order(decoded ? ByteOrder.LITTLE_ENDIAN : source.order());
        // Planar configuration 1 stores the colour planes one after another rather than per pixel.
        boolean planar = !decoded && samples > 1 && getInt(DicomScpUtilities.PLANAR_CONFIGURATION) == 1;
        boolean signed = DicomScpUtilities.isSigned(mDicomHeader);

        int longerSide = Math.max(rows, columns);
        // Scaled so the longer side is 128, keeping the proportion and at least 1 pixel. Example:
        // 512 rows by 256 columns give 64 wide by 128 high.
        int width = longerSide > PREVIEW_SIZE ? Math.max(1, columns * PREVIEW_SIZE / longerSide) : columns;
        int height = longerSide > PREVIEW_SIZE ? Math.max(1, rows * PREVIEW_SIZE / longerSide) : rows;
        int[] values = new int[width * height * samples];
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Nearest source pixel. Example: in that 512 by 256 frame, preview x 5, y 10 reads
                // row 40, column 20, pixel 10,260.
                int pixel = (y * rows / height) * columns + x * columns / width;
                for (int c = 0; c < samples; c++) {
                    // Planar: plane c starts at c times rows times columns; interleaved: the
                    // samples of a pixel sit side by side.
                    int sample = planar ? c * rows * columns + pixel : pixel * samples + c;
                    // Absolute offsets from where the frame starts in the buffer.
                    int offset = data.position() + sample * bytesPerSample;
                    int value;
                    if (bytesPerSample == 1) {
                        // Signed values keep the sign extension of get; unsigned ones are masked,
                        // so byte 0xFF reads 255, not -1.
                        value = signed ? data.get(offset) : data.get(offset) & 0xFF;
                    } else {
                        value = signed ? data.getShort(offset) : data.getShort(offset) & 0xFFFF;
                    }
                    values[(y * width + x) * samples + c] = value;
                    // The range covers all samples, colour included, but only grey previews use
                    // it.
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                }
            }
        }

        BufferedImage preview = new BufferedImage(width, height, samples == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
        // MONOCHROME1 shows the lowest value as white, so grey levels are inverted.
        boolean inverted = "MONOCHROME1".equals(mDicomHeader.getS(PHOTOMETRIC_INTERPRETATION));
        // Shift that keeps the top 8 stored bits. Example: 2-byte samples with 12 bits stored
        // shift by 4, so 4,095 becomes 255; 1-byte samples are not shifted.
        int colourShift = Math.max(0, (bytesPerSample == 1 ? 8 : Math.max(8, getInt(BITS_STORED))) - 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = (y * width + x) * samples;
                if (samples == 1) {
                    // Stretched to 0 to 255 in long arithmetic. Example: min 100, max 1,100 and
                    // value 600 give 127, inverted 128; a flat frame gives 0 before inversion.
                    int grey = max > min ? (int) ((values[index] - (long) min) * 255 / (max - min)) : 0;
                    preview.getRaster().setSample(x, y, 0, inverted ? 255 - grey : grey);
                } else {
                    int rgb = 0;
                    for (int c = 0; c < 3; c++) {
                        // Packs the three samples as 0xRRGGBB, the first sample highest.
                        rgb = (rgb << 8) | ((values[index + c] >> colourShift) & 0xFF);
                    }
                    preview.setRGB(x, y, rgb);
                }
            }
        }
        return preview;
    }

    /**
     * Numbers pass through; text is parsed after trimming; null or unparseable text gives 0.
     */
    private int getInt(int index) throws DicomException {
        Object value = mDicomHeader.get(index);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? 0 : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String getSopInstanceUid(DicomObject dicomObject) throws DicomException {
        return DicomStorageUtilities.getUid(dicomObject, DicomStorageUtilities.SOP_INSTANCE_UID);
    }
}
