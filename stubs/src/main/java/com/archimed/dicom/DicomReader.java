/*
 * Stand-in: part of a small working replacement of the DICOM toolkit the project's code is written
 * against (that toolkit is served by no registry). Written from the project's callers and the public
 * DICOM standard (parts 5 and 10) only.
 */
package com.archimed.dicom;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Reads a DICOM data set from a stream.
 * <ul>
 * <li>{@link #read(InputStream, int, boolean)}: a data set without preamble or file meta information
 * (e.g. as a DIMSE brings it) in the given transfer syntax (8193 implicit VR little endian, 8194
 * explicit VR little endian, 8195 explicit VR big endian, any other constant: explicit VR little
 * endian with encapsulated pixel data), up to the end of the stream.</li>
 * <li>{@link #read(InputStream, boolean)}: a Part 10 file: the 128-byte preamble and "DICM" (also
 * accepted: the meta group without preamble, or a bare data set whose syntax is then guessed), the
 * file meta information (group 0002, always explicit VR little endian) that becomes the result's
 * {@link DicomObject#getFileMetaInformation()}, then the data set in the syntax it names (a
 * deflated explicit VR little endian data set is inflated; its offsets then count inflated bytes).</li>
 * </ul>
 * With {@code withPixelData} false the reader stops at the top-level pixel data (7FE0,0010), right
 * after its element header (listeners for it are still told first). The reader never reads ahead:
 * when it stops, the stream is at the byte after the last one it used (there, the pixel data value).
 * After a read, {@link #getPixelDataOffset()} and {@link #getPixelDataLength()} give where the
 * top-level pixel data value starts (bytes from the start of the stream given to read) and its
 * length (-1 undefined), and {@link #getTransferSyntax()} the data set's syntax.
 * <p>
 * Listeners added with {@link #addTagReadListener(TagReadListener, int)} are told of each element of
 * that dictionary index, at any nesting level, after its header; see {@link TagReadEvent}.
 * Sequences and items may have defined or undefined lengths; a UN element of undefined length is read
 * as a sequence in implicit VR little endian, and so is an element outside the dictionary read in the
 * implicit syntax whose value begins with an item tag. Elements outside the dictionary keep their bytes (VR UN
 * when read in the implicit syntax).
 */
public class DicomReader {
    private static final String DEFLATED_EXPLICIT_LITTLE_ENDIAN = "1.2.840.10008.1.2.1.99";

    private final Map<Integer, List<TagReadListener>> mListeners = new HashMap<Integer, List<TagReadListener>>();
    private Input mIn;
    private boolean mWithPixelData;
    private boolean mStop;
    private long mPixelDataOffset = -1;
    private long mPixelDataLength = -1;
    private int mTransferSyntax = -1;

    /** Tells the listener about every element of the dictionary index (see {@link DDict}). */
    public void addTagReadListener(TagReadListener listener, int index) {
        List<TagReadListener> list = mListeners.get(index);
        if (list == null) {
            list = new ArrayList<TagReadListener>();
            mListeners.put(index, list);
        }
        list.add(listener);
    }

    /** Reads a data set (no preamble, no file meta information) in a transfer syntax. */
    public DicomObject read(InputStream in, int transferSyntax, boolean withPixelData)
            throws IOException, DicomException {
        start(in, withPixelData);
        mTransferSyntax = transferSyntax;
        DicomObject dataSet = new DicomObject();
        readDataSet(dataSet, -1, VRs.isImplicit(transferSyntax), VRs.isBigEndian(transferSyntax), true);
        return dataSet;
    }

    /** Reads a Part 10 file: preamble, "DICM", file meta information, data set. */
    public DicomObject read(InputStream in, boolean withPixelData) throws IOException, DicomException {
        start(in, withPixelData);
        DicomObject dataSet = new DicomObject();
        byte[] head = new byte[132];
        int count = mIn.readUpTo(head, head.length);
        boolean preamble = count == 132 && head[128] == 'D' && head[129] == 'I' && head[130] == 'C'
                && head[131] == 'M';
        if (!preamble) {
            mIn.unread(head, count);
        }
        if (preamble || (count >= 2 && head[0] == 2 && head[1] == 0)) {
            DicomObject meta = new DicomObject();
            byte[] group = new byte[2];
            while (mIn.readUpTo(group, 2) == 2) {
                mIn.unread(group, 2);
                if (group[0] != 2 || group[1] != 0) {
                    break;
                }
                readElement(meta, false, false, false);
            }
            dataSet.setFileMetaInformation(meta);
            String uid = meta.getS(31);
            if (uid == null) {
                throw new DicomException("No transfer syntax UID in the file meta information");
            }
            mTransferSyntax = VRs.transferSyntaxConstant(uid);
            if (DEFLATED_EXPLICIT_LITTLE_ENDIAN.equals(uid)) {
                mIn = new Input(new InflaterInputStream(mIn, new Inflater(true)));
            }
        } else {
            mTransferSyntax = guessTransferSyntax(head, count);
        }
        readDataSet(dataSet, -1, VRs.isImplicit(mTransferSyntax), VRs.isBigEndian(mTransferSyntax), true);
        return dataSet;
    }

    /** Where the top-level pixel data value starts, in bytes from the start of the stream; -1 when
     *  the last read met none. */
    public long getPixelDataOffset() {
        return mPixelDataOffset;
    }

    /** The length of the top-level pixel data value, -1 when undefined (encapsulated) or none. */
    public long getPixelDataLength() {
        return mPixelDataLength;
    }

    /** The transfer syntax constant the data set was read in (-1 for a UID the table lacks). */
    public int getTransferSyntax() {
        return mTransferSyntax;
    }

    private void start(InputStream in, boolean withPixelData) {
        mIn = new Input(in);
        mWithPixelData = withPixelData;
        mStop = false;
        mPixelDataOffset = -1;
        mPixelDataLength = -1;
    }

    private static int guessTransferSyntax(byte[] head, int count) {
        if (count >= 6 && VRs.isKnownVR(new String(new char[] { (char) head[4], (char) head[5] }))) {
            // a little-endian group has its low byte first, e.g. 08 00 for 0008
            return head[0] == 0 && head[1] != 0 ? VRs.EXPLICIT_BIG_ENDIAN : VRs.EXPLICIT_LITTLE_ENDIAN;
        }
        return VRs.IMPLICIT_LITTLE_ENDIAN;
    }

    // ------------------------------------------------------------------ data sets and elements

    private static final int END_OF_STREAM = 0;
    private static final int ELEMENT = 1;
    private static final int ITEM_END = 2;
    private static final int STOPPED = 3;

    /** Reads elements into the object until the end position (-1: until an item delimitation item
     *  or the end of the stream) or a stop. */
    private void readDataSet(DicomObject object, long end, boolean implicit, boolean bigEndian, boolean topLevel)
            throws IOException, DicomException {
        while (!mStop && (end < 0 || mIn.mPosition < end)) {
            int result = readElement(object, implicit, bigEndian, topLevel);
            if (result == END_OF_STREAM) {
                if (!topLevel) {
                    throw new EOFException("Data ended inside a sequence item");
                }
                return;
            }
            if (result == ITEM_END || result == STOPPED) {
                return;
            }
        }
    }

    private int readElement(DicomObject object, boolean implicit, boolean bigEndian, boolean topLevel)
            throws IOException, DicomException {
        int first = mIn.read();
        if (first < 0) {
            return END_OF_STREAM;
        }
        mIn.unread(new byte[] { (byte) first }, 1);
        int group = mIn.readNumber(2, bigEndian);
        int element = mIn.readNumber(2, bigEndian);
        int tag = (group << 16) | element;
        if (tag == VRs.ITEM_DELIMITATION || tag == VRs.SEQUENCE_DELIMITATION) {
            mIn.readNumber(4, bigEndian);
            return ITEM_END;
        }
        String vr;
        long length;
        if (implicit || group == 0xFFFE) {
            vr = group == 0xFFFE ? null : VRs.implicitVR(group, element);
            length = mIn.readNumber(4, bigEndian) & 0xFFFFFFFFL;
        } else {
            vr = new String(new char[] { (char) mIn.readByte(), (char) mIn.readByte() });
            if (VRs.hasLongLength(vr)) {
                mIn.readNumber(2, bigEndian);
                length = mIn.readNumber(4, bigEndian) & 0xFFFFFFFFL;
            } else if (VRs.isKnownVR(vr)) {
                length = mIn.readNumber(2, bigEndian) & 0xFFFF;
            } else {
                throw new DicomException(String.format("Invalid VR at (%04X,%04X) near byte %d", group,
                        element, mIn.mPosition));
            }
        }
        if (length == 0xFFFFFFFFL) {
            length = -1;
        }
        boolean topLevelPixelData = topLevel && tag == VRs.PIXEL_DATA;
        if (topLevelPixelData) {
            mPixelDataOffset = mIn.mPosition;
            mPixelDataLength = length;
        }

        List<TagReadListener> listeners = mListeners.get(DDict.getIndex(group, element));
        int status = TagReadEvent.READ_BY_READER;
        if (listeners != null) {
            long valueEnd = length < 0 ? -1 : mIn.mPosition + length;
            for (TagReadListener listener : listeners) {
                TagReadEvent event = new TagReadEvent(object, vr, length, new ValueStream(mIn, valueEnd));
                listener.afterHeader(event);
                status = event.getDataReadStatus();
                if (event.isStopReading()) {
                    mStop = true;
                    return STOPPED;
                }
                if (status != TagReadEvent.READ_BY_READER) {
                    break;
                }
            }
            if (status == TagReadEvent.READ_BY_LISTENER) {
                if (valueEnd >= 0 && mIn.mPosition < valueEnd) {
                    mIn.skipFully(valueEnd - mIn.mPosition);
                }
                return ELEMENT;
            }
        }
        if (topLevelPixelData && !mWithPixelData) {
            mStop = true;
            return STOPPED;
        }

        DicomObject.Element e = new DicomObject.Element(tag, vr);
        if (length < 0 && tag == VRs.PIXEL_DATA) {
            e.mFragments = readFragments(bigEndian);
            e.mVR = "OB";
        } else if (length < 0 || "SQ".equals(vr) || (implicit && "UN".equals(vr) && startsWithItem(length))) {
            boolean unknown = "UN".equals(vr);
            e.mItems = new ArrayList<DicomObject>();
            e.mVR = "SQ";
            readItems(object, e.mItems, length < 0 ? -1 : mIn.mPosition + length, implicit || unknown,
                    bigEndian && !unknown);
        } else {
            if (length > Integer.MAX_VALUE - 8) {
                throw new DicomException(String.format("Value of (%04X,%04X) too long: %d", group, element, length));
            }
            e.mBytes = mIn.readFully((int) length);
            if (bigEndian) {
                VRs.swap(e.mBytes, VRs.swapSize(vr));
            }
        }
        if (status == TagReadEvent.READ_BY_READER) {
            object.putElement(e);
        }
        return mStop ? STOPPED : ELEMENT;
    }

    /** Whether a value of an unknown tag (read in the implicit syntax) begins with an item tag: it is
     *  then read as a sequence. */
    private boolean startsWithItem(long length) throws IOException {
        if (length < 8) {
            return false;
        }
        byte[] head = new byte[4];
        int count = mIn.readUpTo(head, 4);
        mIn.unread(head, count);
        return count == 4 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF && head[2] == 0
                && (head[3] & 0xFF) == 0xE0;
    }

    private void readItems(DicomObject parent, List<DicomObject> items, long end, boolean implicit, boolean bigEndian)
            throws IOException, DicomException {
        while (!mStop && (end < 0 || mIn.mPosition < end)) {
            int tag = (mIn.readNumber(2, bigEndian) << 16) | mIn.readNumber(2, bigEndian);
            long length = mIn.readNumber(4, bigEndian) & 0xFFFFFFFFL;
            if (tag == VRs.SEQUENCE_DELIMITATION) {
                return;
            }
            if (tag != VRs.ITEM) {
                throw new DicomException(String.format("Expected an item in a sequence, found (%04X,%04X)",
                        tag >>> 16, tag & 0xFFFF));
            }
            DicomObject item = new DicomObject();
            // the parent is known while the item's elements are read (listeners look at it)
            item.setParent(parent);
            items.add(item);
            readDataSet(item, length == 0xFFFFFFFFL ? -1 : mIn.mPosition + length, implicit, bigEndian, false);
        }
    }

    private List<byte[]> readFragments(boolean bigEndian) throws IOException, DicomException {
        List<byte[]> fragments = new ArrayList<byte[]>();
        while (true) {
            int tag = (mIn.readNumber(2, bigEndian) << 16) | mIn.readNumber(2, bigEndian);
            long length = mIn.readNumber(4, bigEndian) & 0xFFFFFFFFL;
            if (tag == VRs.SEQUENCE_DELIMITATION) {
                return fragments;
            }
            if (tag != VRs.ITEM || length > Integer.MAX_VALUE - 8) {
                throw new DicomException(String.format("Bad fragment (%04X,%04X) of length %d in pixel data",
                        tag >>> 16, tag & 0xFFFF, length));
            }
            fragments.add(mIn.readFully((int) length));
        }
    }

    // ------------------------------------------------------------------ input

    /** The input with its position and a small push-back buffer (never reads ahead of its caller). */
    static final class Input extends InputStream {
        final InputStream mStream;
        long mPosition;
        private byte[] mPushedBack = new byte[0];
        private int mPushedBackStart;

        Input(InputStream stream) {
            mStream = stream;
        }

        @Override
        public int read() throws IOException {
            if (mPushedBackStart < mPushedBack.length) {
                mPosition++;
                return mPushedBack[mPushedBackStart++] & 0xFF;
            }
            int b = mStream.read();
            if (b >= 0) {
                mPosition++;
            }
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            if (mPushedBackStart < mPushedBack.length) {
                int count = Math.min(length, mPushedBack.length - mPushedBackStart);
                System.arraycopy(mPushedBack, mPushedBackStart, buffer, offset, count);
                mPushedBackStart += count;
                mPosition += count;
                return count;
            }
            int count = mStream.read(buffer, offset, length);
            if (count > 0) {
                mPosition += count;
            }
            return count;
        }

        int readUpTo(byte[] buffer, int length) throws IOException {
            int total = 0;
            while (total < length) {
                int count = read(buffer, total, length - total);
                if (count < 0) {
                    break;
                }
                total += count;
            }
            return total;
        }

        void unread(byte[] bytes, int length) {
            byte[] rest = new byte[length + mPushedBack.length - mPushedBackStart];
            System.arraycopy(bytes, 0, rest, 0, length);
            System.arraycopy(mPushedBack, mPushedBackStart, rest, length, mPushedBack.length - mPushedBackStart);
            mPushedBack = rest;
            mPushedBackStart = 0;
            mPosition -= length;
        }

        int readByte() throws IOException {
            int b = read();
            if (b < 0) {
                throw new EOFException("Data ended at byte " + mPosition);
            }
            return b;
        }

        byte[] readFully(int length) throws IOException {
            byte[] bytes = new byte[length];
            if (readUpTo(bytes, length) < length) {
                throw new EOFException("Data ended at byte " + mPosition);
            }
            return bytes;
        }

        int readNumber(int size, boolean bigEndian) throws IOException {
            int value = 0;
            for (int i = 0; i < size; i++) {
                int b = readByte();
                value = bigEndian ? (value << 8) | b : value | (b << (8 * i));
            }
            return value;
        }

        void skipFully(long count) throws IOException {
            while (count > 0 && mPushedBackStart < mPushedBack.length) {
                readByte();
                count--;
            }
            while (count > 0) {
                long skipped = mStream.skip(count);
                if (skipped <= 0) {
                    if (mStream.read() < 0) {
                        throw new EOFException("Data ended at byte " + mPosition);
                    }
                    skipped = 1;
                }
                mPosition += skipped;
                count -= skipped;
            }
        }
    }

    /** A listener's view of the input: from the value's start, ending with the value when its length is
     *  defined. */
    private static final class ValueStream extends InputStream {
        private final Input mInput;
        private final long mEnd;

        ValueStream(Input input, long end) {
            mInput = input;
            mEnd = end;
        }

        private long remaining() {
            return mEnd < 0 ? Long.MAX_VALUE : mEnd - mInput.mPosition;
        }

        @Override
        public int read() throws IOException {
            return remaining() <= 0 ? -1 : mInput.read();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            long remaining = remaining();
            if (length == 0) {
                return 0;
            }
            if (remaining <= 0) {
                return -1;
            }
            return mInput.read(buffer, offset, (int) Math.min(length, remaining));
        }

        /** Skips the whole count (as far as the value and the data go). */
        @Override
        public long skip(long count) throws IOException {
            long wanted = Math.max(0, Math.min(count, remaining()));
            long skipped = 0;
            byte[] scratch = new byte[(int) Math.min(wanted, 8192)];
            while (skipped < wanted) {
                int n = mInput.read(scratch, 0, (int) Math.min(scratch.length, wanted - skipped));
                if (n < 0) {
                    break;
                }
                skipped += n;
            }
            return skipped;
        }

        @Override
        public int available() throws IOException {
            return (int) Math.min(remaining(), mInput.mStream.available());
        }
    }
}
