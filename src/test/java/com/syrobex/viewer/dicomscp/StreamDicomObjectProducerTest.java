/*
 * Builds Implicit VR Little Endian data sets byte by byte and passes them through a
 * ByteArrayInputStream to StreamDicomObjectProducer. RecordingConsumer collects what the producer
 * hands over, and FileDicomObjectProducerTest uses it as well. Each check then covers frames split
 * from native pixel data, the output transfer syntax, and the rejection messages for frame sizes
 * the pixel data cannot hold.
 */
package com.syrobex.viewer.dicomscp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.DicomObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StreamDicomObjectProducerTest {

    @Test
    public void handsEachFrameOfNativePixelDataToTheConsumer() throws Exception {
        // 32 bytes numbered 0..31, enough for exactly two 4x4 frames of 8-bit samples, 16 bytes
        // each.
        byte[] pixels = new byte[32];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (byte) i;
        }
        RecordingConsumer consumer = produce(dataSet(4, 4, 1, 8, 2, pixels));

        assertEquals(2, consumer.mFrames.size());
        assertArrayEquals(Arrays.copyOfRange(pixels, 0, 16), consumer.mFrames.get(0));
        assertArrayEquals(Arrays.copyOfRange(pixels, 16, 32), consumer.mFrames.get(1));
        // The producer was given 8193, yet 8194 is what the consumer receives.
        assertEquals(8194, consumer.mOutputTransferSyntax);
        // finishProcessing is expected once the frames are handed over.
        assertTrue(consumer.mFinished);
    }

    @Test
    public void rejectsFramesThatDoNotFitThePixelData() throws Exception {
        // two 4x4 frames need 32 bytes
        assertInvalid(dataSet(4, 4, 1, 8, 2, new byte[20]), "Invalid image frame size");
        // 40000 x 40000 pixels of 3 samples is more than an int can count
        assertInvalid(dataSet(40000, 40000, 3, 8, 1, new byte[2]), "Invalid image frame size");
        // no Bits Allocated
        assertInvalid(dataSet(4, 4, 1, 0, 1, new byte[16]), "Invalid image dimensions");
    }

    private static void assertInvalid(byte[] dataSet, String message) throws Exception {
        RecordingConsumer consumer = new RecordingConsumer();
        try {
            // Built exactly as in produce, so only the data set differs between the accepting and
            // the rejecting tests.
            new StreamDicomObjectProducer(new ByteArrayInputStream(dataSet), new ByteBufferPool(), 8193).processDicomObject(consumer);
            fail("expected " + message);
        } catch (DicomException e) {
            assertEquals(message, e.getMessage());
        }
        // Even when the data set is rejected, no frame reaches the consumer and finishProcessing
        // is still called.
        assertTrue(consumer.mFrames.isEmpty());
        assertTrue(consumer.mFinished);
    }

    private static RecordingConsumer produce(byte[] dataSet) throws Exception {
        RecordingConsumer consumer = new RecordingConsumer();
        new StreamDicomObjectProducer(new ByteArrayInputStream(dataSet), new ByteBufferPool(), 8193).processDicomObject(consumer);
        return consumer;
    }

    /**
     * An Implicit VR Little Endian data set; bitsAllocated 0 leaves Bits Allocated out.
     */
    private static byte[] dataSet(int rows, int columns, int samples, int bitsAllocated, int frames, byte[] pixels) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Elements are written in ascending tag order, with group 0028 before 7FE0 and elements
        // within a group in order.
        element(out, 0x0028, 0x0002, shortValue(samples));
        String numberOfFrames = Integer.toString(frames);
        // The frame count is a text value padded to an even length: 2 becomes "2 ", two bytes.
        element(out, 0x0028, 0x0008, (numberOfFrames.length() % 2 == 0 ? numberOfFrames : numberOfFrames + " ").getBytes());
        element(out, 0x0028, 0x0010, shortValue(rows));
        element(out, 0x0028, 0x0011, shortValue(columns));
        if (bitsAllocated > 0) {
            element(out, 0x0028, 0x0100, shortValue(bitsAllocated));
        }
        element(out, 0x7FE0, 0x0010, pixels);
        return out.toByteArray();
    }

    private static byte[] shortValue(int value) {
        // Two little-endian bytes; values above 32767 keep their low 16 bits, so 40000 = 0x9C40 is
        // written as 40, 9C and reads back as 40000 unsigned.
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) value).array();
    }

    private static void element(ByteArrayOutputStream out, int group, int element, byte[] value) {
        ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        // An implicit VR element header is the group, the element and a 4-byte length, with no VR.
        header.putShort((short) group).putShort((short) element).putInt(value.length);
        out.write(header.array(), 0, 8);
        out.write(value, 0, value.length);
    }

    /**
     * Keeps the header, the output transfer syntax and a copy of each frame a producer hands over.
     */
    static class RecordingConsumer implements DicomObjectConsumer {
        /**
         * Copies of each frame, because the buffer handed over belongs to the producer.
         */
        final List<byte[]> mFrames = new ArrayList<byte[]>();
        DicomObject mHeader;
        int mOutputTransferSyntax;
        /**
         * Private, yet read by the enclosing test class, which Java allows for a nested class.
         */
        private boolean mFinished;

        @Override
        public void startProcessing(DicomObject dicomHeader, int outputTransferSyntax) {
            mHeader = dicomHeader;
            mOutputTransferSyntax = outputTransferSyntax;
        }

        @Override
        public void processNextImage(ImageData image) {
            // duplicate() lets the copy read the data without moving the position of the
            // producer's buffer.
            ByteBuffer data = image.getUncompressedData().duplicate();
            byte[] frame = new byte[data.remaining()];
            data.get(frame);
            mFrames.add(frame);
        }

        @Override
        public void finishProcessing() {
            mFinished = true;
        }

        @Override
        public int getOffsetHint() {
            return 3;
        }
    }
}
