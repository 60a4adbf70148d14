/*
 * Stand-in: part of a small working replacement of the network layer of the DICOM toolkit the
 * project's code is written against (that toolkit is served by no registry). Written from the
 * project's callers and the public DICOM standard (PS3.7 message exchange, PS3.8 upper layer) only.
 */
package com.archimed.dicom.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds one PDU: the fields of the upper layer are big endian (PS3.8 section 9.3.1). Also reads
 * them back from a received PDU body.
 */
final class PduBuffer {
    private final int mType;
    private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();

    PduBuffer(int type) {
        mType = type;
    }

    static byte[] emptyPdu(int type) {
        PduBuffer pdu = new PduBuffer(type);
        pdu.writeInt(0);
        return pdu.toPdu();
    }

    void writeByte(int value) {
        mBody.write(value);
    }

    void writeShort(int value) {
        mBody.write(value >>> 8);
        mBody.write(value);
    }

    void writeInt(int value) {
        writeShort(value >>> 16);
        writeShort(value);
    }

    void writeBytes(byte[] bytes) {
        mBody.write(bytes, 0, bytes.length);
    }

    /** An AE title field: 16 bytes, padded with spaces. */
    void writeTitle(String title) {
        byte[] bytes = (title == null ? "" : title).getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 16; i++) {
            mBody.write(i < bytes.length ? bytes[i] : ' ');
        }
    }

    /** An item or sub-item: type, reserved byte, two-byte length, value. */
    void writeItem(int type, byte[] value) {
        writeByte(type);
        writeByte(0);
        writeShort(value.length);
        writeBytes(value);
    }

    void writeItem(int type, String value) {
        writeItem(type, value.getBytes(StandardCharsets.US_ASCII));
    }

    /** The bytes written so far, for an item nested in another. */
    byte[] body() {
        return mBody.toByteArray();
    }

    /** The whole PDU: type, reserved byte, four-byte length, body. */
    byte[] toPdu() {
        byte[] body = mBody.toByteArray();
        byte[] pdu = new byte[6 + body.length];
        pdu[0] = (byte) mType;
        putInt(pdu, 2, body.length);
        System.arraycopy(body, 0, pdu, 6, body.length);
        return pdu;
    }

    static void putInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    static int getShort(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff);
    }

    static int getInt(byte[] buffer, int offset) {
        return (getShort(buffer, offset) << 16) | getShort(buffer, offset + 2);
    }

    /** A text field: leading and trailing spaces and NUL padding are not significant. */
    static String getString(byte[] buffer, int offset, int length) {
        String value = new String(buffer, offset, length, StandardCharsets.US_ASCII);
        int start = 0;
        int end = value.length();
        while (end > start && (value.charAt(end - 1) == ' ' || value.charAt(end - 1) == 0)) {
            end--;
        }
        while (start < end && value.charAt(start) == ' ') {
            start++;
        }
        return value.substring(start, end);
    }
}
