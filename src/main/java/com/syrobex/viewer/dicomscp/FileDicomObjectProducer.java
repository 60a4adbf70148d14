/*
 * Reads a stored DICOM file and feeds it to a DicomObjectConsumer. The header is read, passed
 * through updateColorByPixel, given "Unknown" as patient ID when none is set, and marked RGB for
 * multi-sample JPEG 2000; it then goes to startProcessing. Each frame is then decoded into its own
 * byte buffer and passed to processNextImage. Pixel samples reach the buffer through a sink that
 * removes the signed shift, and each frame's integrity result is recorded through an accessor. The
 * file is closed and finishProcessing is called even when processing fails.
 */
package com.syrobex.viewer.dicomscp;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;
import com.syrobex.lib.dicomtools.DicomFile;
import com.syrobex.lib.dicomtools.JdtUtil;
import com.syrobex.lib.dicomtools.PixelFile;
import com.syrobex.lib.dicomtools.metrics.PixelFileMetrics;
import com.syrobex.lib.imaging.SampleSink;
import com.syrobex.viewer.dicomstorage.DicomStorageUtilities;
import com.syrobex.viewer.dicomstorage.ImageIntegrityAccessors;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class FileDicomObjectProducer implements DicomObjectProducer {
    /**
     * One DicomFile is read once by processDicomObject and closed at the end of that call.
     */
    private final DicomFile mDicomFile;

    public FileDicomObjectProducer(File file) {
        mDicomFile = new DicomFile(file);
    }

    @Override
    public void processDicomObject(DicomObjectConsumer consumer) throws DicomException, IOException {

        // The header is fixed up before it reaches the consumer, so startProcessing already sees
        // the adjusted values.
        DicomObject dicomHeader = getDicomHeader();
        fixJpeg2kHeaders(dicomHeader);

        int numImages = DicomScpUtilities.getNumberOfFrames(dicomHeader);

        // The accessor is sized to the frame count and is filled in by getImage, one frame index
        // at a time.
        ImageIntegrityAccessors.ImageIntegrityAccessor integrityAccessor = ImageIntegrityAccessors.createImageIntegrityAccessor(dicomHeader, numImages);
        try {
            consumer.startProcessing(dicomHeader, mDicomFile.getOutputTransferSyntaxCode());
            for (int i = 0; i < numImages; i++) {
                // The offset hint is read before each frame, so the consumer may change it between
                // frames.
                consumer.processNextImage(getImage(dicomHeader, integrityAccessor, i, consumer.getOffsetHint()));
            }
        } finally {
            try {
                mDicomFile.close();
            } catch (IOException e) {
                // ignored, because we're already out of here
            }
            // finishProcessing runs after the close attempt, even if startProcessing or a frame
            // read threw.
            consumer.finishProcessing();
        }
    }

    private void fixJpeg2kHeaders(DicomObject dicomHeader) throws DicomException {

        boolean isJpeg2k = JdtUtil.isJpeg2k(mDicomFile.getTransferSyntaxCode());

        if (isJpeg2k) {

            // The change applies only to JPEG 2000 files with more than one sample per pixel.
            if (DicomScpUtilities.getSamplesPerPixel(dicomHeader) > 1) {
                // photometric interpretation
                dicomHeader.set(462, "RGB");
            }
        }
    }

    private DicomObject getDicomHeader() throws IOException, DicomException {
        DicomObject dicomHeader = mDicomFile.readHeader();
        DicomScpUtilities.updateColorByPixel(dicomHeader);
        ensureNonNullPatientId(dicomHeader);
        return dicomHeader;
    }

    private static void ensureNonNullPatientId(DicomObject dicomHeader) throws DicomException {
        // Only a missing patient ID is replaced; an empty string is kept as it is.
        if (dicomHeader.getS(DicomStorageUtilities.PATIENT_ID) == null) {
            dicomHeader.set(DicomStorageUtilities.PATIENT_ID, "Unknown");
        }
    }

    private ImageData getImage(DicomObject dicomHeader, ImageIntegrityAccessors.ImageIntegrityAccessor integrityAccessor, int imageNum, int offsetHint) throws DicomException, IOException {

        // hinted offset, but aligned on a 16-bit boundary
        int offset = offsetHint + offsetHint % 2;
        // Example for the line above: a hint of 5 becomes 6 and a hint of 4 stays 4. The even
        // offset keeps byte positions and short-view indexes in step.
        final int shift = getPixelValueShift(dicomHeader);

        final ByteBuffer byteBuffer = createByteBuffer(dicomHeader, offset);
        final SampleSink sampleSink = createSampleSink(byteBuffer, dicomHeader, shift);
        final ImageData imageData = ImageDataUtilities.createUncompressedImageData(byteBuffer);

        final PixelFile pixelFile = mDicomFile.getPixelFile();
        // The sink writes samples into byteBuffer as they are read, and the returned flag is
        // recorded as this frame's integrity.
        boolean imageIntegrity = pixelFile.readImage(imageNum, pixelFile.createDefaultReadHandler(sampleSink), shift, PixelFileMetrics.NULL_METRICS);
        // createSampleSink moved the position to 0, so it is restored here to where the pixel data
        // starts, and marked so a reset returns to it.
        byteBuffer.position(offset);
        byteBuffer.mark();

        integrityAccessor.setImageIntegrity(imageNum, imageIntegrity);
        return imageData;
    }

    private static int getPixelValueShift(final DicomObject dicomHeader) throws DicomException {
        final int shift;
        // The shift passed to readImage is the same one the sink later removes from every sample.
        if (DicomScpUtilities.isSigned(dicomHeader)) {
            // Signed samples are shifted by 32768 before being stored
            shift = 32768;
        } else {
            shift = 0;
        }
        return shift;
    }

    private ByteBuffer createByteBuffer(final DicomObject dicomHeader, int offset) throws DicomException {
        int numPixels = DicomScpUtilities.getNumberOfPixels(dicomHeader);
        int samplesPerPixel = DicomScpUtilities.getSamplesPerPixel(dicomHeader);
        int bytesPerSample = DicomScpUtilities.getBytesPerSample(dicomHeader);
        // Example: a 512x512 single-sample 2-byte image with offset 6 gets 524294 bytes, and the
        // leading offset bytes stay unused.
        final ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[numPixels * samplesPerPixel * bytesPerSample + offset]);
        // The buffer uses the byte order of the file's transfer syntax; the short view created
        // later inherits this order.
        byteBuffer.order(JdtUtil.isLittleEndian(mDicomFile.getTransferSyntaxCode()) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        byteBuffer.position(offset);
        return byteBuffer;
    }

    private SampleSink createSampleSink(final ByteBuffer byteBuffer, final DicomObject dicomHeader, final int pixelValueShift) throws DicomException {
        final int numSamples = DicomScpUtilities.getNumberOfPixels(dicomHeader) * DicomScpUtilities.getSamplesPerPixel(dicomHeader);

        final int bytesPerSample = DicomScpUtilities.getBytesPerSample(dicomHeader);
        // The position still holds the offset from createByteBuffer, so it is captured before
        // being reset below.
        final int initialOffset = byteBuffer.position();

        // the short view starts at the current position, so create it from position 0;
        // the caller resets the position afterwards
        byteBuffer.position(0);
        // Created at position 0, the view spans the whole array, so short index i maps to byte
        // 2*i.
        final ShortBuffer shortBuffer = byteBuffer.asShortBuffer();

        return new SampleSink() {
            @Override
            public int numSamples() {
                return numSamples;
            }

            @Override
            public void putSamples(short[] samples, int offset, int count) {
                if (bytesPerSample == 1) {
                    // One byte per sample: sample k is written at byte initialOffset + k.
                    int index = initialOffset + offset;
                    for (int i = 0; i < count; ++i) {
                        // read the sample as unsigned before removing the shift
                        byteBuffer.put(index + i, (byte) ((samples[i] & 0xFFFF) - pixelValueShift));
                    }
                } else {
                    // two bytes per sample: write through the short view
                    int index = initialOffset / 2 + offset;
                    // initialOffset is even, so short index initialOffset/2 + k starts exactly at
                    // byte initialOffset + 2k.
                    for (int i = 0; i < count; ++i) {
                        // Example with shift 32768: a sample holding 32763 is masked to 32763,
                        // becomes -5, and is stored as the short -5.
                        shortBuffer.put(index + i, (short) ((samples[i] & 0xFFFF) - pixelValueShift));
                    }
                }
            }
        };
    }
}
