/*
 * Stand-in: part of a small working replacement of the DICOM toolkit the project's code is written
 * against (that toolkit is served by no registry). Written from the project's callers and the public
 * DICOM standard (parts 5 and 10) only.
 */
package com.archimed.dicom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * A DICOM data set (or a sequence item, whose {@link #getParent()} is the data set holding the
 * sequence), with its optional file meta information (group 0002, a separate DicomObject).
 *
 * <h3>Elements</h3>
 * Elements of the data dictionary are addressed by their {@link DDict} index, any element by its
 * group and element number (with a VR): {@link #set(int, Object)}, {@link #get(int)},
 * {@link #get(int, int)}, {@link #getS(int)}, {@link #remove(int)};
 * {@link #setTag(int, int, String, Object)}, {@link #getTag(int, int)}, {@link #getTagS(int, int)},
 * {@link #getTagVR(int, int)}.
 * <p>Values: text VRs (AE AS CS DA DS DT IS LO LT PN SH ST TM UI UT UC UR) take any object (its
 * {@code toString()}, a String[] is joined with backslashes) and give Strings; US SS SL AT give
 * Integers, UL Longs, FL Floats, FD Doubles (set also takes a String of backslash-separated numbers,
 * a Number or an int[]); other VRs (OB OW UN OF ...) take and give a byte[] (multi-byte units in
 * little-endian order); SQ (read only) gives the items; the pixel data (1184) also takes a byte[][]:
 * the fragments of encapsulated pixel data, the first being the basic offset table (possibly empty),
 * and gives them back the same way.
 *
 * <h3>Writing</h3>
 * <ul>
 * <li>{@link #write(OutputStream, int, boolean)}: writes the data set in the transfer syntax (8193
 * implicit VR little endian, 8194 explicit VR little endian, 8195 explicit VR big endian, or an
 * encapsulated syntax such as 8196/8197, written explicit VR little endian with the pixel data
 * encapsulated). With {@code withPart10Header} it first writes the 128-byte preamble, "DICM" and
 * the file meta information (explicit VR little endian, (0002,0000) computed, the transfer syntax
 * UID (0002,0010) written as the one used); it needs {@link #getFileMetaInformation()} (see
 * FileMetaInformation.setFileMetaInformation). Group 0002 elements of the data set itself are not
 * written; other group lengths (gggg,0000) are written only when the object holds one, with the
 * length recomputed. Sequences and items are written with undefined lengths. A value too long for
 * the 2-byte length of its VR is written as UN.</li>
 * <li>{@link #writeElementHeader(OutputStream, int, int, int, String, long)}: one element header
 * (tag, VR when explicit, length; -1 = undefined length). With it a caller streams a value the
 * object does not hold, e.g. after {@code write(out, ts, true)} of the header: native pixel data
 * {@code writeElementHeader(out, ts, 0x7FE0, 0x0010, "OW", byteCount)} then the bytes, or
 * encapsulated pixel data {@code writeElementHeader(out, ts, 0x7FE0, 0x0010, "OB", -1)}, then each
 * item {@code writeElementHeader(out, ts, 0xFFFE, 0xE000, null, n)} and its n bytes (the first item is
 * the basic offset table), then {@code writeElementHeader(out, ts, 0xFFFE, 0xE0DD, null, 0)}.</li>
 * </ul>
 */
public class DicomObject {

    /** One element: its tag and VR, and a value (bytes in little-endian order, items or fragments). */
    static final class Element {
        final int mTag;
        String mVR;
        byte[] mBytes;
        List<DicomObject> mItems;
        List<byte[]> mFragments;

        Element(int tag, String vr) {
            mTag = tag;
            mVR = vr;
        }

        int group() {
            return mTag >>> 16;
        }

        int element() {
            return mTag & 0xFFFF;
        }
    }

    private static final List<String> NUMBER_VRS = Arrays.asList("US", "SS", "UL", "SL", "AT", "FL", "FD");

    private final TreeMap<Integer, Element> mElements = new TreeMap<Integer, Element>(Integer::compareUnsigned);
    private DicomObject mParent;
    private DicomObject mFileMetaInformation;

    /** The data set holding the sequence this object is an item of; null for a data set. */
    public DicomObject getParent() {
        return mParent;
    }

    void setParent(DicomObject parent) {
        mParent = parent;
    }

    /** The file meta information (group 0002 elements), null when there is none. */
    public DicomObject getFileMetaInformation() {
        return mFileMetaInformation;
    }

    public void setFileMetaInformation(DicomObject fileMetaInformation) {
        mFileMetaInformation = fileMetaInformation;
    }

    // ------------------------------------------------------------------ access by dictionary index

    /** Sets the element of a dictionary index (its VR from the dictionary); null sets an empty value. */
    public void set(int index, Object value) throws DicomException {
        String vr = vrOf(index);
        setTag(DDict.getGroup(index), DDict.getElement(index), vr, value);
    }

    /** The first value of the element, null when absent or empty. */
    public Object get(int index) throws DicomException {
        return get(index, 0);
    }

    /** Value number i of the element (item i of a sequence), null when absent. */
    public Object get(int index, int i) throws DicomException {
        checkIndex(index);
        return value(mElements.get(tagOf(index)), i);
    }

    /** The whole value as a string: text with its padding trimmed, numbers joined with backslashes;
     *  null when absent, or for binary and sequence values. */
    public String getS(int index) throws DicomException {
        checkIndex(index);
        return string(mElements.get(tagOf(index)));
    }

    /** Removes the element, if present. */
    public void remove(int index) throws DicomException {
        checkIndex(index);
        mElements.remove(tagOf(index));
    }

    // ------------------------------------------------------------------ access by group and element

    /** Sets any element; vr null takes the dictionary's VR (UN for a tag outside it). */
    public void setTag(int group, int element, String vr, Object value) throws DicomException {
        if (vr == null) {
            vr = VRs.implicitVR(group, element);
        }
        Element e = new Element((group << 16) | element, vr);
        if (value instanceof byte[][] && e.mTag == VRs.PIXEL_DATA) {
            e.mVR = "OB";
            e.mFragments = new ArrayList<byte[]>();
            for (byte[] fragment : (byte[][]) value) {
                e.mFragments.add(fragment == null ? new byte[0] : fragment);
            }
        } else {
            e.mBytes = encode(vr, value);
        }
        putElement(e);
    }

    /** The first value of any element, null when absent. */
    public Object getTag(int group, int element) {
        return value(mElements.get((group << 16) | element), 0);
    }

    public String getTagS(int group, int element) {
        return string(mElements.get((group << 16) | element));
    }

    /** The VR an element was read or set with, null when absent. */
    public String getTagVR(int group, int element) {
        Element e = mElements.get((group << 16) | element);
        return e == null ? null : e.mVR;
    }

    // ------------------------------------------------------------------ package access for the reader

    void putElement(Element element) {
        mElements.put(element.mTag, element);
    }

    // ------------------------------------------------------------------ values

    private static int tagOf(int index) {
        return (DDict.getGroup(index) << 16) | DDict.getElement(index);
    }

    private static void checkIndex(int index) throws DicomException {
        if (!DDict.has(index)) {
            throw new DicomException("No data dictionary entry " + index);
        }
    }

    private static String vrOf(int index) throws DicomException {
        checkIndex(index);
        String vr = DDict.getVR(index);
        if (vr == null) {
            throw new DicomException("Element " + DDict.getName(index) + " takes no value");
        }
        return vr;
    }

    private static byte[] encode(String vr, Object value) throws DicomException {
        if (value == null) {
            return new byte[0];
        }
        if (VRs.isText(vr)) {
            String text;
            if (value instanceof String[]) {
                text = String.join("\\", (String[]) value);
            } else if (value instanceof byte[]) {
                text = new String((byte[]) value, StandardCharsets.ISO_8859_1);
            } else {
                text = value.toString();
            }
            byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
            if (bytes.length % 2 == 1) {
                bytes = Arrays.copyOf(bytes, bytes.length + 1);
                bytes[bytes.length - 1] = (byte) ("UI".equals(vr) ? 0 : ' ');
            }
            return bytes;
        }
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (NUMBER_VRS.contains(vr)) {
            List<Number> numbers = new ArrayList<Number>();
            if (value instanceof Number) {
                numbers.add((Number) value);
            } else if (value instanceof int[]) {
                for (int v : (int[]) value) {
                    numbers.add(v);
                }
            } else {
                String text = value.toString().trim();
                if (text.length() > 0) {
                    for (String part : text.split("\\\\")) {
                        try {
                            numbers.add(Double.valueOf(part.trim()));
                        } catch (NumberFormatException e) {
                            throw new DicomException("Not a number for " + vr + ": " + part);
                        }
                    }
                }
            }
            int unit = numberSize(vr);
            byte[] bytes = new byte[numbers.size() * unit];
            for (int i = 0; i < numbers.size(); i++) {
                Number n = numbers.get(i);
                if ("FL".equals(vr)) {
                    putLE(bytes, i * 4, Float.floatToIntBits(n.floatValue()), 4);
                } else if ("FD".equals(vr)) {
                    putLE(bytes, i * 8, Double.doubleToLongBits(n.doubleValue()), 8);
                } else if ("AT".equals(vr)) {
                    long tag = n.longValue();
                    putLE(bytes, i * 4, tag >>> 16, 2);
                    putLE(bytes, i * 4 + 2, tag & 0xFFFF, 2);
                } else {
                    putLE(bytes, i * unit, n.longValue(), unit);
                }
            }
            return bytes;
        }
        if (value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.ISO_8859_1);
        }
        throw new DicomException("Cannot set a " + value.getClass().getName() + " as " + vr);
    }

    private static void putLE(byte[] bytes, int offset, long value, int size) {
        for (int i = 0; i < size; i++) {
            bytes[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    private static long getLE(byte[] bytes, int offset, int size) {
        long value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    /** The size of one value of a number VR (US SS UL SL AT FL FD SV UV), 0 for other VRs. */
    private static int numberSize(String vr) {
        if ("AT".equals(vr)) {
            return 4;
        }
        int unit = VRs.swapSize(vr);
        return unit > 1 && !vr.startsWith("O") ? unit : 0;
    }

    private static String trimText(byte[] bytes) {
        int end = bytes.length;
        while (end > 0 && (bytes[end - 1] == 0 || bytes[end - 1] == ' ')) {
            end--;
        }
        return new String(bytes, 0, end, StandardCharsets.ISO_8859_1);
    }

    private static Object value(Element e, int i) {
        if (e == null || i < 0) {
            return null;
        }
        if (e.mFragments != null) {
            return e.mFragments.toArray(new byte[0][]);
        }
        if (e.mItems != null) {
            return i < e.mItems.size() ? e.mItems.get(i) : null;
        }
        String vr = e.mVR;
        byte[] b = e.mBytes;
        if (VRs.isText(vr)) {
            String text = trimText(b);
            if (VRs.isSingleText(vr)) {
                return i == 0 && b.length > 0 ? text : null;
            }
            String[] parts = text.split("\\\\", -1);
            return i < parts.length && b.length > 0 ? parts[i].trim() : null;
        }
        int unit = numberSize(vr);
        if (unit > 0) {
            if ((i + 1) * unit > b.length) {
                return null;
            }
            switch (vr) {
                case "US":
                    return (int) getLE(b, i * 2, 2);
                case "SS":
                    return (int) (short) getLE(b, i * 2, 2);
                case "UL":
                    return getLE(b, i * 4, 4);
                case "SL":
                    return (int) getLE(b, i * 4, 4);
                case "AT":
                    return (int) ((getLE(b, i * 4, 2) << 16) | getLE(b, i * 4 + 2, 2));
                case "FL":
                    return Float.intBitsToFloat((int) getLE(b, i * 4, 4));
                case "FD":
                    return Double.longBitsToDouble(getLE(b, i * 8, 8));
                default:
                    return getLE(b, i * 8, 8);
            }
        }
        return i == 0 ? b : null;
    }

    private static String string(Element e) {
        if (e == null || e.mBytes == null) {
            return null;
        }
        if (VRs.isText(e.mVR)) {
            return trimText(e.mBytes);
        }
        int unit = numberSize(e.mVR);
        if (unit == 0) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < e.mBytes.length / unit; i++) {
            if (i > 0) {
                text.append('\\');
            }
            Object v = value(e, i);
            text.append("AT".equals(e.mVR) ? String.format("(%04X,%04X)", ((Integer) v) >>> 16, ((Integer) v) & 0xFFFF) : v);
        }
        return text.toString();
    }

    // ------------------------------------------------------------------ writing

    /** Writes the data set in a transfer syntax, with the Part 10 preamble and file meta
     *  information when asked (see the class comment). */
    public void write(OutputStream out, int transferSyntax, boolean withPart10Header)
            throws IOException, DicomException {
        UIDEntry syntax;
        try {
            syntax = UID.getUIDEntry(transferSyntax);
        } catch (IllegalValueException e) {
            throw new DicomException("Unknown transfer syntax " + transferSyntax);
        }
        if (!syntax.isTransferSyntax()) {
            throw new DicomException("Not a transfer syntax: " + syntax.getName());
        }
        if (withPart10Header) {
            if (mFileMetaInformation == null) {
                throw new DicomException("No file meta information to write");
            }
            out.write(new byte[128]);
            out.write(new byte[] { 'D', 'I', 'C', 'M' });
            DicomObject meta = new DicomObject();
            for (Element e : mFileMetaInformation.mElements.values()) {
                if (e.group() == 2 && e.element() != 0) {
                    meta.putElement(e);
                }
            }
            meta.setTag(2, 0x0010, "UI", syntax.getValue());
            ByteArrayOutputStream group = new ByteArrayOutputStream();
            for (Element e : meta.mElements.values()) {
                writeElement(group, e, VRs.EXPLICIT_LITTLE_ENDIAN);
            }
            writeGroup(out, VRs.EXPLICIT_LITTLE_ENDIAN, 2, group);
        }
        writeDataSet(out, transferSyntax, false);
    }

    private void writeDataSet(OutputStream out, int transferSyntax, boolean isItem)
            throws IOException, DicomException {
        Iterator<Element> it = mElements.values().iterator();
        Element pending = it.hasNext() ? it.next() : null;
        while (pending != null) {
            Element e = pending;
            pending = it.hasNext() ? it.next() : null;
            if (e.group() == 2 && !isItem) {
                continue;
            }
            if (e.element() != 0) {
                writeElement(out, e, transferSyntax);
                continue;
            }
            // a group length: recompute it from the group's other elements
            ByteArrayOutputStream group = new ByteArrayOutputStream();
            while (pending != null && pending.group() == e.group()) {
                writeElement(group, pending, transferSyntax);
                pending = it.hasNext() ? it.next() : null;
            }
            writeGroup(out, transferSyntax, e.group(), group);
        }
    }

    /** Writes a group length element (gggg,0000) and then the group's other elements, encoded. */
    private static void writeGroup(OutputStream out, int transferSyntax, int group, ByteArrayOutputStream elements)
            throws IOException {
        writeElementHeader(out, transferSyntax, group, 0, "UL", 4);
        writeNumber(out, elements.size(), 4, VRs.isBigEndian(transferSyntax));
        elements.writeTo(out);
    }

    private static void writeElement(OutputStream out, Element e, int transferSyntax)
            throws IOException, DicomException {
        boolean bigEndian = VRs.isBigEndian(transferSyntax);
        if (e.mItems != null) {
            writeElementHeader(out, transferSyntax, e.group(), e.element(), "SQ", -1);
            for (DicomObject item : e.mItems) {
                writeElementHeader(out, transferSyntax, 0xFFFE, 0xE000, null, -1);
                item.writeDataSet(out, transferSyntax, true);
                writeElementHeader(out, transferSyntax, 0xFFFE, 0xE00D, null, 0);
            }
            writeElementHeader(out, transferSyntax, 0xFFFE, 0xE0DD, null, 0);
            return;
        }
        if (e.mFragments != null) {
            if (!VRs.isEncapsulated(transferSyntax)) {
                throw new DicomException("Encapsulated pixel data cannot be written in transfer syntax "
                        + transferSyntax);
            }
            writeElementHeader(out, transferSyntax, e.group(), e.element(), "OB", -1);
            for (byte[] fragment : e.mFragments) {
                int length = fragment.length + (fragment.length & 1);
                writeElementHeader(out, transferSyntax, 0xFFFE, 0xE000, null, length);
                out.write(fragment);
                if (length != fragment.length) {
                    out.write(0);
                }
            }
            writeElementHeader(out, transferSyntax, 0xFFFE, 0xE0DD, null, 0);
            return;
        }
        byte[] value = e.mBytes;
        String vr = e.mVR == null || !VRs.isKnownVR(e.mVR) ? "UN" : e.mVR;
        if (bigEndian && VRs.swapSize(vr) > 1) {
            value = value.clone();
            VRs.swap(value, VRs.swapSize(vr));
        }
        int length = value.length + (value.length & 1);
        if (!VRs.isImplicit(transferSyntax) && !VRs.hasLongLength(vr) && length > 0xFFFF) {
            vr = "UN";
        }
        writeElementHeader(out, transferSyntax, e.group(), e.element(), vr, length);
        out.write(value);
        if (length != value.length) {
            out.write(VRs.isText(vr) && !"UI".equals(vr) ? ' ' : 0);
        }
    }

    /**
     * Writes one element header: the tag, in an explicit syntax the VR (null for the item and
     * delimitation tags of group FFFE, which have none), and the length (-1 = undefined length).
     */
    public static void writeElementHeader(OutputStream out, int transferSyntax, int group, int element,
                                          String vr, long length) throws IOException {
        boolean bigEndian = VRs.isBigEndian(transferSyntax);
        writeNumber(out, group, 2, bigEndian);
        writeNumber(out, element, 2, bigEndian);
        long lengthField = length < 0 ? 0xFFFFFFFFL : length;
        if (group == 0xFFFE || VRs.isImplicit(transferSyntax)) {
            writeNumber(out, lengthField, 4, bigEndian);
            return;
        }
        if (vr == null || vr.length() != 2) {
            vr = "UN";
        }
        out.write(vr.charAt(0));
        out.write(vr.charAt(1));
        if (VRs.hasLongLength(vr)) {
            writeNumber(out, 0, 2, bigEndian);
            writeNumber(out, lengthField, 4, bigEndian);
        } else {
            writeNumber(out, lengthField, 2, bigEndian);
        }
    }

    private static void writeNumber(OutputStream out, long value, int size, boolean bigEndian) throws IOException {
        for (int i = 0; i < size; i++) {
            int shift = bigEndian ? 8 * (size - 1 - i) : 8 * i;
            out.write((int) (value >>> shift) & 0xFF);
        }
    }

    /** The elements, one per line ("(0010,0020) LO [value]"), for logs. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Element e : mElements.values()) {
            text.append(String.format("(%04X,%04X) %s ", e.group(), e.element(), e.mVR));
            if (e.mItems != null) {
                text.append(e.mItems.size()).append(" item(s)");
            } else if (e.mFragments != null) {
                text.append(e.mFragments.size()).append(" fragment(s)");
            } else {
                String s = string(e);
                text.append(s != null ? "[" + s + "]" : e.mBytes.length + " bytes");
            }
            text.append('\n');
        }
        return text.toString();
    }
}
