/*
 * Reads one frame at a time from a DICOM file's pixel data and passes its bytes to a ReadHandler.
 * The transfer syntax picks the path: native frames are read by position straight from the file,
 * and encapsulated ones go through the item reader and a decoder. Both paths share one lazily
 * opened file channel. The item reader is kept between calls, so frames read in order continue
 * where the last one ended; close() drops both.
 */
package com.syrobex.lib.dicomtools;

import com.archimed.dicom.DicomException;
import com.syrobex.lib.dicomtools.metrics.PixelFileMetrics;
import com.syrobex.lib.imaging.SampleSink;
import com.syrobex.lib.logging.DebugManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * Reads the frames of a DICOM file's pixel data, as {@link DicomFile#readHeader()} found it: native
 * frames straight from the file, encapsulated ones through {@link EncapsulatedImageStreamReader} and
 * the transfer syntax's {@link PixelDataDecoder}. Each frame goes to a {@link ReadHandler} as bytes.
 */
public class PixelFile {

    /**
     * Takes the bytes of one frame.
     */
    public interface ReadHandler {
        /**
         * @param pixelData the frame's samples as laid out by parameters
         * @param parameters the layout of the samples
         * @param planar whether the samples are in planes, one per component, rather than by pixel
         * @param shift added to every sample (32768 for signed samples, else 0)
         */
        void handleFrame(byte[] pixelData, PixelDataParameters parameters, boolean planar, int shift);
    }

    private final File mFile;
    /**
     * Negative when the file ends before its pixel data; readImage then returns false for every
     * frame.
     */
    private final long mPixelDataOffset;
    /**
     * Negative when the length is not known; native reads then ask for a whole frame and stop at
     * end of file.
     */
    private final long mPixelDataLength;
    private final int mTransferSyntax;
    private final String mPixelDataVR;
    private final PixelDataParameters mParameters;
    private final boolean mPlanar;
    private final int mNumberOfFrames;

    private FileChannel mChannel;
    private FileDataReader mDataReader;
    private EncapsulatedImageStreamReader mFrameReader;
    /**
     * The frame the kept item reader will return next; a request for any other frame restarts from
     * the offset table.
     */
    private int mNextEncapsulatedFrame;

    PixelFile(File file, long pixelDataOffset, long pixelDataLength, int transferSyntax, String pixelDataVR,
            PixelDataParameters parameters, boolean planar, int numberOfFrames) {
        mFile = file;
        mPixelDataOffset = pixelDataOffset;
        mPixelDataLength = pixelDataLength;
        mTransferSyntax = transferSyntax;
        mPixelDataVR = pixelDataVR;
        mParameters = parameters;
        // A single component has only one plane, so planar is forced false and the handler never
        // rearranges such a frame.
        mPlanar = planar && parameters.getSamplesPerPixel() > 1;
        mNumberOfFrames = numberOfFrames;
    }

    /**
     * A handler that turns the bytes into 16-bit samples (bits above bits stored masked off, signed
     * samples sign-extended, the shift added) and hands the whole frame to the sink, interleaved by
     * pixel.
     */
    public ReadHandler createDefaultReadHandler(final SampleSink sink) {
        return (pixelData, parameters, planar, shift) -> {
            PixelDataSerializer serializer = new PixelDataSerializer(parameters, false, true);
            // Samples per frame, e.g. 512 x 512 pixels x 3 components = 786432 shorts.
            int numSamples = (int) (parameters.getNumberOfPixels() * parameters.getSamplesPerPixel());
            short[] samples = new short[numSamples];
            serializer.deserializePixels(pixelData, samples, numSamples, shift);
            if (planar) {
                serializer.rearrangePlanes(samples, sink);
            } else {
                sink.putSamples(samples, 0, numSamples);
            }
        };
    }

    /**
     * Reads a frame and hands it to the handler.
     *
     * @return whether the frame was whole; a native frame the file holds only part of is handed on
     *         with zeros for the missing bytes, a partial encapsulated frame is not handed on
     */
    public boolean readImage(int frame, ReadHandler handler, int shift, PixelFileMetrics metrics)
            throws IOException, DicomException {
        if (frame < 0 || frame >= mNumberOfFrames) {
            throw new DicomException("No frame " + frame + " in " + mFile + " of " + mNumberOfFrames + " frames");
        }
        if (mPixelDataOffset < 0) {
            // the file ends before its pixel data
            return false;
        }
        return JdtUtil.isEncapsulatedTransferSyntax(mTransferSyntax)
                ? readEncapsulatedFrame(frame, handler, shift) : readNativeFrame(frame, handler, shift);
    }

    private boolean readNativeFrame(int frame, ReadHandler handler, int shift)
            throws IOException, DicomException {
        // Bytes per frame, e.g. 512 x 512 x 1 x 2 = 524288 for 16-bit grey.
        long frameSize = mParameters.getNumberOfPixels() * mParameters.getSamplesPerPixel()
                * mParameters.getBytesPerSample();
        if (frameSize > Integer.MAX_VALUE) {
            throw new DicomException("Frame of " + frameSize + " bytes too large in " + mFile);
        }
        long frameStart = frame * frameSize;
        long wanted = frameSize;
        if (mPixelDataLength >= 0) {
            // Clamps to the bytes the pixel data still holds. With 600000 bytes in all, frame 1 of
            // 524288 bytes starts at 524288 and gets wanted 75712; a frame past the end gets 0.
            // The rest of the array stays zero.
            wanted = Math.max(0, Math.min(frameSize, mPixelDataLength - frameStart));
        }
        // 8-bit samples in a big endian OW value come in byte pairs swapped from the value's start:
        // such a frame is read from an even offset, with a byte more, and swapped back
        boolean swapped = !mParameters.isLittleEndian() && mParameters.getBytesPerSample() == 1
                && "OW".equals(mPixelDataVR);
        // Pairs start at even offsets of the value, so an odd frame start needs one lead byte. A
        // 3-byte frame at offset 3 is read as 5 bytes from offset 2, its pairs are swapped, and
        // bytes 1 to 3 are kept. With no lead, the one extra byte completes the last pair when the
        // frame size is odd.
        int lead = swapped ? (int) (frameStart & 1) : 0;
        int extra = swapped ? lead + 1 : 0;
        byte[] bytes = new byte[(int) frameSize + extra];
        ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, (int) wanted + extra);
        FileChannel channel = getChannel();
        long position = mPixelDataOffset + frameStart - lead;
        // Positional reads leave the channel's own position alone; the loop ends when the buffer
        // is full or the file ends.
        while (buffer.hasRemaining()) {
            int count = channel.read(buffer, position);
            if (count < 0) {
                break;
            }
            position += count;
        }
        // Counts only frame bytes, not the lead or extra byte, and never more than wanted, so it
        // equals frameSize only for a whole frame.
        long bytesRead = Math.max(0, Math.min(buffer.position() - lead, wanted));
        for (int i = 0; swapped && i + 1 < bytes.length; i += 2) {
            byte b = bytes[i];
            bytes[i] = bytes[i + 1];
            bytes[i + 1] = b;
        }
        byte[] pixelData = extra == 0 ? bytes : Arrays.copyOfRange(bytes, lead, lead + (int) frameSize);
        handler.handleFrame(pixelData, mParameters, mPlanar, shift);
        return bytesRead == frameSize;
    }

    private boolean readEncapsulatedFrame(int frame, ReadHandler handler, int shift)
            throws IOException, DicomException {
        if (mFrameReader == null || frame != mNextEncapsulatedFrame) {
            // (re)start at the pixel data's first item: the basic offset table
            getChannel().position(mPixelDataOffset);
            mDataReader = new FileDataReader(getChannel());
            mFrameReader = new EncapsulatedImageStreamReader(mDataReader, mNumberOfFrames);
            // Frame 0 follows the offset table directly; others need the reader to find them. A
            // failure drops the reader so the next call starts again.
            if (frame > 0 && !mFrameReader.setPositionOnFrame(frame)) {
                mFrameReader = null;
                return false;
            }
        }
        EncapsulatedImageStreamReader.EncapsulatedFrameData frameData = mFrameReader.readNextFrame();
        // Set before the data is checked, so the next frame continues from here even when this one
        // fails.
        mNextEncapsulatedFrame = frame + 1;
        byte[] compressed = frameData == null ? null : frameData.getCompressedData();
        // A frame whose reading hit end of file counts as partial and is not decoded.
        if (compressed == null || mDataReader.isEndReached()) {
            return false;
        }
        PixelDataDecoder decoder = PixelDataDecoding.getPixelDataDecoder(mTransferSyntax);
        byte[] decoded = decoder.decode(compressed).getDecodedPixelData();
        long numSamples = mParameters.getNumberOfPixels() * mParameters.getSamplesPerPixel();
        // The decoded size decides the sample width: 65536 samples decoding to 65536 bytes gives
        // 1, and to 131072 bytes gives 2. Any other size is rejected.
        int bytesPerSample = decoded.length == numSamples ? 1 : decoded.length == 2 * numSamples ? 2 : 0;
        if (bytesPerSample == 0) {
            DebugManager.getDefault().printWarning("Frame " + frame + " of " + mFile + " decodes to " + decoded.length
                    + " bytes, not the " + numSamples + " samples of its header");
            return false;
        }
        // decoders give samples interleaved by pixel, little endian
        PixelDataParameters decodedParameters = new PixelDataParameters(mParameters.getNumberOfPixels(),
                mParameters.getSamplesPerPixel(), bytesPerSample,
                Math.min(mParameters.getBitsStored(), 8 * bytesPerSample), mParameters.isSigned(), true);
        // Bits stored is capped at the decoded width, e.g. 12 becomes 8 when the decoder gave one
        // byte per sample; decoded samples are never passed as planar.
        handler.handleFrame(decoded, decodedParameters, false, shift);
        return true;
    }

    void close() throws IOException {
        // Dropping the reader makes the next encapsulated read restart from the offset table on a
        // new channel.
        mFrameReader = null;
        if (mChannel != null) {
            try {
                mChannel.close();
            } finally {
                // Cleared even when close fails, so getChannel opens a fresh channel later.
                mChannel = null;
            }
        }
    }

    private FileChannel getChannel() throws IOException {
        if (mChannel == null) {
            mChannel = FileChannel.open(mFile.toPath(), StandardOpenOption.READ);
        }
        return mChannel;
    }

    /**
     * Reads the encapsulated pixel data from the channel's position on, noting when the file ends
     * before a read is filled.
     */
    private static class FileDataReader implements EncapsulatedImageStreamReader.EncapsulatedImageDataReader {
        private final FileChannel mChannel;
        /**
         * Set once a read or skip runs out of file and never cleared; readEncapsulatedFrame checks
         * it after each frame.
         */
        private boolean mEndReached;

        FileDataReader(FileChannel channel) {
            mChannel = channel;
        }

        boolean isEndReached() {
            return mEndReached;
        }

        /**
         * Fills the buffer's remaining bytes, leaving its position where it was.
         */
        @Override
        public int readNextBytes(ByteBuffer buffer) throws IOException {
            int start = buffer.position();
            while (buffer.hasRemaining()) {
                if (mChannel.read(buffer) < 0) {
                    mEndReached = true;
                    break;
                }
            }
            int count = buffer.position() - start;
            // The position is put back so the caller reads the filled bytes from where they start.
            buffer.position(start);
            // Returns -1 only when the file had nothing left; a short read returns its count, and
            // mEndReached records the short read.
            return count == 0 && mEndReached ? -1 : count;
        }

        @Override
        public int skipBytes(int countToBeSkipped) throws IOException {
            long position = mChannel.position();
            // Clamped to the bytes left: with 100 to skip and 40 left, it skips 40 and marks the
            // end.
            long skipped = Math.max(0, Math.min(countToBeSkipped, mChannel.size() - position));
            if (skipped < countToBeSkipped) {
                mEndReached = true;
            }
            mChannel.position(position + skipped);
            return (int) skipped;
        }
    }
}
