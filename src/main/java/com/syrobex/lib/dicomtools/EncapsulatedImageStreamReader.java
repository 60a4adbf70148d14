/*
 * Reads an encapsulated pixel data item sequence frame by frame from a caller-supplied
 * EncapsulatedImageDataReader, which may wrap a file or a socket. The first read consumes the
 * basic offset table item and caches its offsets in mFrameOffsetBuffer. Each frame's byte length
 * is then the difference between consecutive offsets. readNextFrame copies a frame's item headers
 * and fragment bytes into a DefaultEncapsulatedFrameData, while setPositionOnFrame skips frames
 * instead. Both share mCurrentFrame, the cached table and the byte counter, and they only move
 * forward, so each call starts where the previous one stopped.
 */
package com.syrobex.lib.dicomtools;

import com.archimed.dicom.DDict;
import com.archimed.dicom.DicomException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Implements reading through a multi-frame encapsulated image one frame at a time using the same
 * set of bytes as a stream. The first pass through the data reads the image one frame at a time while
 * also reading the basic offset table if there is one. If there is only one frame the basic offset table is not
 * available (it is possible to have a basic offset table but it's optional so some images do not have one).
 * If a previous pass was made the basic offset table can be used to read through the stream in the correct
 * order regardless of whether or not the image was empty, complete or still being received.
 */
public class EncapsulatedImageStreamReader {
    /**
     * Interface to help decouple the image data read from client classes. It makes it possible to read from a
     * file or a from a socket
     */
    public interface EncapsulatedImageDataReader {
        /**
         * Read an amount of bytes into the given byteBuffer
         * @param byteBuffer the buffer to read into
         * @return the number of bytes read or -1 if the end of the file has been reached
         * @throws IOException if an error occurred while reading the data
         */
        public int readNextBytes(ByteBuffer byteBuffer) throws IOException;

        /**
         * Skip an amount of bytes
         * @param countToBeSkipped the number bytes to skip
         * @return the number of bytes skipped or zero if the end of the file has been reached
         * @throws IOException if an error occurred while reading the data
         */
        public int skipBytes(int countToBeSkipped) throws IOException;
    }

    private final EncapsulatedImageDataReader mDataReader;
    /**
     * Reused for every 8-byte item header: a 2-byte group, a 2-byte element and a 4-byte length,
     * all little-endian.
     */
    private final ByteBuffer mDataHeaderReadBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
    private final int mNumberOfFrames;
    /**
     * Stays null until the basic offset table has been read. An empty array means the table was
     * present but had no entries, and it stops later calls from reading the table again.
     */
    private int[] mFrameOffsetBuffer = null;
    /**
     * Index of the next frame to read or skip. Callers increment it while computing the frame
     * length, before the frame is actually read, so a failed read still counts the frame as
     * consumed.
     */
    private int mCurrentFrame = 0;
    /**
     * Grows by 8 for every header read attempt, even one that returns no data, and by each table
     * or fragment length once it is read or skipped.
     */
    private int mTotalNumberOfBytesReadOrSkipped = 0;

    /**
     * Construct an instance of EncapsulatedImageStreamReader
     * @param dataReader the reader where the data needs to be read from
     * @param numberOfFrames the number of frames in the image
     */
    public EncapsulatedImageStreamReader(EncapsulatedImageDataReader dataReader, int numberOfFrames) throws IOException {
        mDataReader = dataReader;
        mNumberOfFrames = numberOfFrames;
    }

    /**
     * Return the total number of bytes read or skipped. This will grow as frames are read
     * @return the total number of bytes read or skipped
     */
    public int getTotalReadBytes() {
        return mTotalNumberOfBytesReadOrSkipped;
    }

    /**
     * Move the stream to the given frame in the image. This will skip all the frames prior.
     * If the basic offset table is available it will be used to skip to the appropriate frame. Otherwise the
     * frames are skipped one by one, which can be pretty long.
     * @param wantedFrameIndex the frame to position onto
     * @return true if the read was successful and false otherwise
     * @throws IOException if an error occurred while reading the data
     * @throws DicomException if an error occurred while reading the data
     */
    public boolean setPositionOnFrame(int wantedFrameIndex) throws IOException, DicomException {
        // The loop runs wantedFrameIndex times, so for index 0 it does nothing and only the offset
        // jump below can move the stream.
        int currentFrame = 0;
        while (currentFrame++ < wantedFrameIndex) {
            // We do not currently need the byte array down there
            if (!isBasicOffsetTableRead() && !readBasicOffsetTable(new ByteArrayOutputStream())) {
                return false;
            }
            // With real offsets there is no need to skip frame by frame: the loop stops and the
            // jump below does the work.
            if (hasFrameOffsetValues()) {
                break;
            }
            boolean lastFrame = isLastFrame();
            // Without offsets the length is 0, so skipNextFrame passes over one fragment per frame
            // in a multi-frame image. The returned count is not used.
            skipNextFrame(mDataReader, getFrameDataLength(mCurrentFrame++), lastFrame);
        }
        if (hasFrameOffsetValues()) {
            // If the table was read in the first loop pass, the stream sits at the first fragment
            // header, which is where offsets are measured from. For example, offsets {0, 1000,
            // 2500} and wantedFrameIndex 2 skip 2500 bytes.
            int frameOffset = getFrameOffset(wantedFrameIndex);
            mTotalNumberOfBytesReadOrSkipped += mDataReader.skipBytes(frameOffset);
            // Set directly because the skip passed over frames without counting them.
            mCurrentFrame = wantedFrameIndex;
        }
        return true;
    }

    /**
     * Read the next frame in the file
     * @return the next frame data, an empty frame data if it could not be read, or null if all the frames
     *         have already been read
     * @throws IOException if an error occurred while reading the data
     * @throws DicomException if an error occurred while reading the data
     */
    public EncapsulatedFrameData readNextFrame() throws IOException, DicomException {
        // Once mCurrentFrame reaches mNumberOfFrames every call returns null. With numberOfFrames
        // at 0 or below, even the first call does.
        if (mCurrentFrame < mNumberOfFrames) {
            int firstFragmentPixelDataOffset = 0;
            ByteArrayOutputStream frameDataOutputStream = new ByteArrayOutputStream();
            // The first call also consumes the basic offset table and writes its header and bytes
            // into the same output stream, so the first frame's raw data starts with the table.
            if (!isBasicOffsetTableRead()) {
                if (!readBasicOffsetTable(frameDataOutputStream)) {
                    return EncapsulatedFrameData.EMPTY_ENCAPSULATED_FRAME_DATA;
                }
                // Records where the first fragment header begins in that stream: 8 for an empty
                // table, or 8 + 4 × 3 = 20 for a three-entry table. getCompressedData starts
                // parsing from there.
                firstFragmentPixelDataOffset = frameDataOutputStream.size();
            }
            // Evaluated before the increment below, so it refers to the frame about to be read.
            boolean lastFrame = isLastFrame();
            return getNextFrame(
                    mDataReader, getFrameDataLength(mCurrentFrame++), firstFragmentPixelDataOffset, lastFrame, frameDataOutputStream);
        }
        // We cannot do much more
        return null;
    }

    /**
     * Read the basic offset table into the mFrameOffsetBuffer buffer.
     * @throws IOException if an error occurred while reading the data
     * @throws DicomException if an error occurred while reading the data
     */
    boolean readBasicOffsetTable(ByteArrayOutputStream frameDataOutputStream) throws IOException, DicomException {
        // The table is itself an item, so its header must carry the fragment item tag. A null
        // header means the reader delivered no data.
        DataHeader dataHeader = readDataHeader(mDataReader, frameDataOutputStream);
        if (dataHeader == null) {
            return false;
        }
        if (!isFragmentItem(dataHeader)) {
            throw new DicomException("Expected BasicTableOffset but got: " + dataHeader);
        }
        // Sometimes we can have an empty basic table, so store it as such so we don't start to attempt a new read.
        // Keep in mind that if we do have an empty table, it might not actually be fully read. We could be attempting
        // to read too many frames or it could a single frame image so we do not actually know the image size
        if (dataHeader.mLength != 0) {
            // Each offset is a 4-byte little-endian value, so the length must be a multiple of 4;
            // for example, 12 bytes give three offsets.
            int length = getFragmentLength(dataHeader);
            if (length % 4 != 0) {
                throw new DicomException("Invalid BasicTableOffset length: " + dataHeader);
            }
            ByteBuffer byteBuffer = ByteBuffer.allocate(length);
            // The whole table is taken from one readNextBytes call. A result of 0 or -1 returns
            // false and leaves mFrameOffsetBuffer null.
            if (mDataReader.readNextBytes(byteBuffer) <= 0) {
                return false;
            }
            frameDataOutputStream.write(byteBuffer.array());
            mTotalNumberOfBytesReadOrSkipped += length;
            // Rewinding is needed because the read left the position at the end. The order must be
            // set explicitly because ByteBuffer.allocate starts big-endian.
            byteBuffer.rewind();
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            mFrameOffsetBuffer = new int[(length / 4)];
            int index = 0;
            while (byteBuffer.hasRemaining()) {
                mFrameOffsetBuffer[index++] = byteBuffer.getInt();
            }
        } else {
            mFrameOffsetBuffer = new int[0];
        }
        return true;
    }

    /**
     * Get the actual frame offset value
     * @param wantedFrameIndex the frame to get the offset value for
     * @return the frame offset value
     */
    int getFrameOffset(int wantedFrameIndex) {
        // Requires the table to have been read and wantedFrameIndex to be below its length;
        // otherwise the array access throws.
        return mFrameOffsetBuffer[wantedFrameIndex];
    }

    /**
     * Calculate the frame data length. It will use the next frame's offset to calculate the difference to get the
     * length or it will return 0
     * @param frameIndex the current frame
     * @return the frame data length or 0
     */
    private int getFrameDataLength(int frameIndex) {
        // Example: offsets {0, 1000, 2500} give frame 0 a length of 1000 and frame 1 a length of
        // 1500. Frame 2 has no next entry and gets 0, meaning "read until the delimiter". These
        // lengths include the 8-byte item headers, matching how the readers count.
        if (mFrameOffsetBuffer != null) {
            if (frameIndex + 1 < mFrameOffsetBuffer.length) {
                int currentFrameOffset = mFrameOffsetBuffer[frameIndex];
                int nextFrameOffset = mFrameOffsetBuffer[frameIndex + 1];
                return nextFrameOffset - currentFrameOffset;
            }
        }
        // Did not find a proper count
        return 0;
    }

    /**
     * Skip through a frame to make sure we don't read data that is not needed.
     * This is where the frameDataLength is important because otherwise, it would be
     * impossible to known when we have reached the end of a frame. Without the length, you read a fragment and then
     * you try to read the fragment header and the sequence delimiter for the next frame but they aren't always
     * there so we cannot know if the frame is over or not.
     * @param dataReader input where the data to read is
     * @param frameDataLength number of bytes the frame is expected to have
     * @param lastFrame true if we need to read past the frame delimiter, false otherwise
     * @return the number of bytes read for the given frame
     * @throws IOException if an error occurred while reading the data
     * @throws DicomException if an error occurred while reading the data
     */
    private int skipNextFrame(
            EncapsulatedImageDataReader dataReader, int frameDataLength, boolean lastFrame) throws IOException, DicomException {
        int totalFragmentSizeSkipped = 0;
        // With a known length the loop stops once fragment bytes plus 8 per header reach that
        // length. With 0 it runs until a delimiter or the one-fragment rule below ends it.
        while (hasMoreToRead(frameDataLength, totalFragmentSizeSkipped)) {
            DataHeader dataHeader = readDataHeader(dataReader, null);
            if (dataHeader == null) {
                // This is weird, we were expecting some data
                throw new DicomException("Unexpected null encapsulated fragment.");
            }
            if (isFragmentItem(dataHeader)) {
                // Basic fragment item
                int length = getFragmentLength(dataHeader);
                // A zero skip is treated as end of data, and the caller gets 0 rather than a
                // partial count.
                if (dataReader.skipBytes(length) == 0) {
                    return 0;
                }
                mTotalNumberOfBytesReadOrSkipped += length;
                // The 8-byte header is counted too, so the total compares directly with offset
                // differences.
                totalFragmentSizeSkipped += dataHeader.mLength + 8;
                // If the frame length and number of frames are unknown (0), then the frameDataLength remains
                // at 0 and we have to read past the sequence terminator, if it exists, to find the next fragment.
                // This is needed to know when a frame is complete.
                // We do not read past the end if the frame length is > 0
                if (frameDataLength == 0 /* We do not know the frame size */ && mNumberOfFrames > 1) {
                    // Only the last frame consumes the delimiter after its fragment, leaving the
                    // stream past the end of the sequence.
                    if (lastFrame) {
                        dataHeader = readDataHeader(dataReader, null);
                        if (dataHeader == null) {
                            return totalFragmentSizeSkipped;
                        }
                        if (!isSequenceDelimitationItem(dataHeader)) {
                            throw new DicomException("Expected SequenceDelimitationItem but found: " + dataHeader);
                        }
                    }
                    // Break out of the loop since we only need to handle a single fragment
                    return totalFragmentSizeSkipped;
                }
            } else if (isSequenceDelimitationItem(dataHeader)) {
                // Normal end of compressed images.
                return totalFragmentSizeSkipped;
            } else {
                // Any other tag inside the pixel data sequence is rejected as corrupt.
                throw new DicomException("Unexpected encapsulated fragment header: " + dataHeader);
            }
        }
        return totalFragmentSizeSkipped;
    }

    /**
     * Implement the game plan of reading the frame data.
     * If the frame length frameDataLength is known, the frame read will stop as soon as the total number of bytes read
     * is >= the frameDataLength. The last fragment read will try to get the fragment header for the next frame
     * if there is one. This is for two reasons: the sequence delimiter may not exists if we are reading an image
     * still in receiving property and if we aren't in the last frame, we have to read past the delimiter if it's
     * available of we would start to read the next frame at the wrong place. It can be really confusing.
     * If we do not have the frameDataLength (last frame or we skipped the first frame where we typically are to
     * read the basic offset table for example), we just read until we reach the first SequenceDelimitation item.
     * The basic offset table is outside the fragment and cannot be read using this method, it needs to be read
     * prior to using this method to make sure we can continue this one smoothly for all images: either loaded
     * completely, empty still coming or partials.
     * @param dataReader input stream where the data to read is
     * @param frameDataLength number of bytes the frame is expected to have or zero
     * @param firstFragmentPixelDataOffset offset where the first fragment pixel data starts. This offset uses
     *        the dataOutputStream as reference. This is used to identify the right fragments in the image buffer
     * @param lastFrame true if we need to read past the frame delimiter, false otherwise
     * @param frameDataOutputStream stream to place the bytes
     * @return the frame data read, or an empty frame data if it could not be read
     * @throws IOException if an error occurred while reading the data
     * @throws DicomException if an error occurred while reading the data
     */
    private EncapsulatedFrameData getNextFrame(
            EncapsulatedImageDataReader dataReader,
            int frameDataLength,
            int firstFragmentPixelDataOffset,
            boolean lastFrame,
            ByteArrayOutputStream frameDataOutputStream) throws IOException, DicomException {
        DataHeader dataHeader;
        int numberOfFragments = 0;
        int totalFragmentSizeSkipped = 0;
        while (hasMoreToRead(frameDataLength, totalFragmentSizeSkipped)) {
            // Headers also go into the output stream, so the frame's raw bytes keep the item
            // structure that getCompressedData parses later.
            dataHeader = readDataHeader(dataReader, frameDataOutputStream);
            if (dataHeader == null) {
                return EncapsulatedFrameData.EMPTY_ENCAPSULATED_FRAME_DATA;
            }
            // We are expecting a sequence of fragments ended by a sequence delimitation item
            if (isFragmentItem(dataHeader)) {
                // Basic fragment item
                numberOfFragments++;
                // numberOfFragments counts only fragment items. It tells getCompressedData how
                // many items to parse, so that method never reaches a delimiter header also
                // written here.
                int length = getFragmentLength(dataHeader);
                ByteBuffer byteBuffer = ByteBuffer.allocate(length);
                // Missing data, such as an image still being received, yields the empty frame
                // rather than a truncated one, and the frame index has already advanced.
                if (dataReader.readNextBytes(byteBuffer) <= 0) {
                    return EncapsulatedFrameData.EMPTY_ENCAPSULATED_FRAME_DATA;
                }
                byteBuffer.rewind();
                frameDataOutputStream.write(byteBuffer.array());
                mTotalNumberOfBytesReadOrSkipped += length;
                // Add the fragment data header length
                totalFragmentSizeSkipped += length + 8;
                // If the frame length and number of frames are unknown (0), then the frameDataLength remains
                // at 0 and we have to read past the sequence terminator, if it exists, to find the next fragment.
                // This is needed to know when a frame is complete.
                // We do not read past the end if the frame length is > 0
                // With offset values the last frame is every fragment up to the sequence delimiter
                if (frameDataLength == 0 /* We do not know the frame size */ && mNumberOfFrames > 1
                        && !(lastFrame && hasFrameOffsetValues())) {
                    // Reached only when the frame size is unknown, there are several frames, and
                    // this is not a last frame that has offsets; the frame is then taken as
                    // exactly one fragment. A single-frame image never gets here and collects
                    // fragments until the delimiter.
                    if (lastFrame) {
                        // Read past the sequence delimiter
                        dataHeader = readDataHeader(dataReader, frameDataOutputStream);
                        if (dataHeader == null) {
                            return EncapsulatedFrameData.EMPTY_ENCAPSULATED_FRAME_DATA;
                        }
                        if (!isSequenceDelimitationItem(dataHeader)) {
                            throw new DicomException("Expected SequenceDelimitationItem but found: " + dataHeader);
                        }
                    }
                    // Stops after one fragment. For the last frame the delimiter header has also
                    // been consumed and written.
                    break;
                }
            } else if (isSequenceDelimitationItem(dataHeader)) {
                // Normal end of compressed images.
                break;
            } else {
                // Unlike skipNextFrame, an unexpected tag here yields the empty frame instead of
                // an exception.
                return EncapsulatedFrameData.EMPTY_ENCAPSULATED_FRAME_DATA;
            }
        }
        // Wraps the array from toByteArray. Little-endian order lets DataHeader parse the stored
        // headers.
        ByteBuffer dataStream = ByteBuffer.wrap(frameDataOutputStream.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        return new DefaultEncapsulatedFrameData(dataStream, firstFragmentPixelDataOffset, numberOfFragments);
    }

    private boolean isLastFrame() {
        // Checked before the caller increments mCurrentFrame. With mNumberOfFrames 1, frame 0 is
        // already the last frame.
        return mCurrentFrame == (mNumberOfFrames - 1);
    }

    private boolean isBasicOffsetTableRead() {
        return mFrameOffsetBuffer != null;
    }

    boolean hasFrameOffsetValues() {
        // Distinguishes a present but empty table (length 0) from one with usable offsets.
        return mFrameOffsetBuffer != null && mFrameOffsetBuffer.length > 0;
    }

    private static boolean hasMoreToRead(int frameDataLength, int totalFragmentSizeSkipped) {
        // A length of 0 or less means unknown, so only a delimiter or the one-fragment rule ends
        // the read. For example, a length of 1000 keeps reading while fewer than 1000 bytes have
        // been counted.
        return frameDataLength <= 0 || frameDataLength > totalFragmentSizeSkipped;
    }

    private static int getFragmentLength(DataHeader dataHeader) throws DicomException {
        // mLength holds an unsigned 32-bit value, so anything above Integer.MAX_VALUE, such as
        // 0xFFFFFFFF, cannot be cast to int and is rejected.
        if (dataHeader.mLength < 0 || dataHeader.mLength > Integer.MAX_VALUE) {
            throw new DicomException("Invalid fragment length: " + dataHeader);
        }
        return (int) dataHeader.mLength;
    }

    /**
     * Read the next header in the stream. If the outputStream is not null it will write the header information in that
     * stream. This is used if we need the header information later in the process, when pixel data are read for example
     * @param dataReader the data reader to read the data from
     * @param frameDataOutputStream the stream that gets the header information
     * @return the DataHeader for the read data
     * @throws IOException if an error occured while reading bytes
     */
    private DataHeader readDataHeader(
            EncapsulatedImageDataReader dataReader, ByteArrayOutputStream frameDataOutputStream) throws IOException {
        // The shared buffer must be rewound so the read fills it from the start. The counter still
        // grows by 8 when no bytes arrive and null is returned.
        mDataHeaderReadBuffer.rewind();
        DataHeader dataHeader = DataHeader.read(dataReader, mDataHeaderReadBuffer);
        mTotalNumberOfBytesReadOrSkipped += 8;
        if (frameDataOutputStream != null) {
            // The backing array is exactly the 8 header bytes just read.
            frameDataOutputStream.write(mDataHeaderReadBuffer.array());
        }
        return dataHeader;
    }

    // 1186: item tag
    private static boolean isFragmentItem(DataHeader dataHeader) {
        return dataHeader.mGroup == DDict.getGroup(1186) && dataHeader.mElement == DDict.getElement(1186);
    }

    // 1188: sequence delimitation item tag
    private static boolean isSequenceDelimitationItem(DataHeader dataHeader) {
        return dataHeader.mGroup == DDict.getGroup(1188) &&
                dataHeader.mElement == DDict.getElement(1188);
    }

    /**
     * One item header parsed from 8 little-endian bytes. Group and element are masked to unsigned
     * 16-bit values and length to unsigned 32-bit, so no field is ever negative.
     */
    private static class DataHeader {
        private int mGroup;
        private int mElement;
        private long mLength;

        private static DataHeader read(EncapsulatedImageDataReader dataReader, ByteBuffer byteBuffer) throws IOException {
            DataHeader dataHeader = new DataHeader();
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // The caller must have rewound the buffer. A result of 0 or -1 from the reader gives
            // null instead of a header.
            if (dataReader.readNextBytes(byteBuffer) <= 0) {
                return null;
            }
            byteBuffer.rewind();
            dataHeader.init(byteBuffer);
            return dataHeader;
        }

        /**
         * Parses from the buffer's current position and advances it by 8, which getCompressedData
         * relies on to walk consecutive items.
         */
        private static DataHeader read(ByteBuffer byteBuffer) {
            DataHeader dataHeader = new DataHeader();
            dataHeader.init(byteBuffer);
            return dataHeader;
        }

        private void init(ByteBuffer byteBuffer) {
            mGroup = byteBuffer.getShort() & 0xFFFF;
            mElement = byteBuffer.getShort() & 0xFFFF;
            // The mask undoes sign extension, so a length such as 0xFFFFFFFF stays positive in the
            // long.
            mLength = byteBuffer.getInt() & 0xFFFFFFFFl;
        }

        @Override
        public String toString() {
            return "DataHeader - Group: " + mGroup + ", Element: " + mElement + ", length: " + mLength;
        }
    }

    /**
     * Frame result of readNextFrame. getAllBinaryData returns the bytes as read, headers included,
     * while getCompressedData returns only the fragment payloads joined together.
     */
    public interface EncapsulatedFrameData {
        /**
         * Shared marker for a frame that could not be read: both accessors return null and size
         * returns 0.
         */
        public final static EncapsulatedFrameData EMPTY_ENCAPSULATED_FRAME_DATA = new EncapsulatedFrameData() {
            @Override
            public byte[] getCompressedData() throws IOException, DicomException {
                return null;
            }

            @Override
            public byte[] getAllBinaryData() {
                return null;
            }

            @Override
            public int size() {
                return 0;
            }
        };

        public byte[] getCompressedData() throws IOException, DicomException;

        public byte[] getAllBinaryData();

        public int size();
    }

    /**
     * Raw bytes of one frame. They may start with the basic offset table, and for a last frame
     * they may end with a delimiter header.
     */
    private static class DefaultEncapsulatedFrameData implements EncapsulatedFrameData {
        private final ByteBuffer mDataStream;
        private final int mFirstFragmentPixelDataOffset;
        private final int mNumberOfFragments;

        private DefaultEncapsulatedFrameData(ByteBuffer dataStream, int firstFragmentPixelDataOffset, int numberOfFragments) {
            mDataStream = dataStream;
            mFirstFragmentPixelDataOffset = firstFragmentPixelDataOffset;
            mNumberOfFragments = numberOfFragments;
        }

        public byte[] getCompressedData() throws IOException, DicomException {
            byte[] data;
            ByteArrayOutputStream compressedDataOutputStream = new ByteArrayOutputStream();
            // Moves back to the first fragment header on every call, so repeated calls return the
            // same bytes. For example, fragments of 100 and 50 bytes give 150 bytes, with both
            // 8-byte headers removed.
            mDataStream.position(mFirstFragmentPixelDataOffset);
            for (int fragmentIndex = 0; fragmentIndex < mNumberOfFragments; ++fragmentIndex) {
                DataHeader dataHeader = DataHeader.read(mDataStream);
                if (isFragmentItem(dataHeader)) {
                    // Basic fragment item
                    int fragmentLength = getFragmentLength(dataHeader);
                    // Rejects a length that points past the collected bytes; without this check,
                    // get would throw BufferUnderflowException.
                    if (fragmentLength > mDataStream.remaining()) {
                        throw new DicomException("Invalid fragment length: " + dataHeader);
                    }

                    data = new byte[fragmentLength];
                    mDataStream.get(data);
                    compressedDataOutputStream.write(data);
                } else {
                    throw new DicomException("Unexpected " + dataHeader);
                }
            }
            return compressedDataOutputStream.toByteArray();
        }

        public byte[] getAllBinaryData() {
            // Returns the buffer's backing array itself, not a copy.
            return mDataStream.array();
        }

        public int size() {
            // The limit equals the wrapped array length because the buffer was never flipped or
            // sliced.
            return mDataStream.limit();
        }
    }
}
