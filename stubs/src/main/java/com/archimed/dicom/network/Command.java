/*
 * Stand-in: part of a small working replacement of the network layer of the DICOM toolkit the
 * project's code is written against (that toolkit is served by no registry). Written from the
 * project's callers and the public DICOM standard (PS3.7 message exchange, PS3.8 upper layer) only.
 */
package com.archimed.dicom.network;

import com.archimed.dicom.DicomException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * The command set of a DIMSE message (PS3.7 section 9.3 and annex E): group 0000 elements,
 * always encoded implicit VR little endian with the command group length first.
 */
public class Command {
    static final int AFFECTED_SOP_CLASS_UID = 0x0002;
    static final int COMMAND_FIELD = 0x0100;
    static final int MESSAGE_ID = 0x0110;
    static final int MESSAGE_ID_BEING_RESPONDED_TO = 0x0120;
    static final int COMMAND_DATA_SET_TYPE = 0x0800;
    static final int STATUS = 0x0900;
    static final int AFFECTED_SOP_INSTANCE_UID = 0x1000;

    /** Command Data Set Type value meaning that no data set follows the command. */
    static final int NO_DATA_SET = 0x0101;
    static final int C_STORE_RSP = 0x8001;
    static final int C_ECHO_RSP = 0x8030;

    /** Element number (group 0000) to value bytes, the group length excluded. */
    private final Map<Integer, byte[]> mElements = new TreeMap<Integer, byte[]>();

    private Command() {
    }

    /** Decodes a command set received in command fragments. */
    static Command parse(byte[] bytes) throws DicomException {
        Command command = new Command();
        int offset = 0;
        while (offset < bytes.length) {
            if (offset + 8 > bytes.length) {
                throw new DicomException("Malformed command set: truncated element at offset " + offset);
            }
            int group = getShort(bytes, offset);
            int element = getShort(bytes, offset + 2);
            long length = getShort(bytes, offset + 4) | ((long) getShort(bytes, offset + 6) << 16);
            offset += 8;
            if (group != 0) {
                throw new DicomException("Malformed command set: element (" + hex(group) + "," + hex(element) + ") outside group 0000");
            }
            if (offset + length > bytes.length) {
                throw new DicomException("Malformed command set: element (0000," + hex(element) + ") of length " + length + " overruns the command");
            }
            if (element != 0x0000) {
                byte[] value = new byte[(int) length];
                System.arraycopy(bytes, offset, value, 0, value.length);
                command.mElements.put(element, value);
            }
            offset += (int) length;
        }
        return command;
    }

    /** Encodes the command set, implicit VR little endian, group length first. */
    byte[] encode() {
        int groupLength = 0;
        for (byte[] value : mElements.values()) {
            groupLength += 8 + value.length;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(12 + groupLength);
        writeHeader(bytes, 0x0000, 4);
        writeShort(bytes, groupLength);
        writeShort(bytes, groupLength >>> 16);
        for (Map.Entry<Integer, byte[]> element : mElements.entrySet()) {
            writeHeader(bytes, element.getKey(), element.getValue().length);
            bytes.write(element.getValue(), 0, element.getValue().length);
        }
        return bytes.toByteArray();
    }

    /** The command field (0000,0100), e.g. 0x0001 C-STORE-RQ, 0x0030 C-ECHO-RQ; -1 when absent. */
    public int getCommandType() {
        return getUS(COMMAND_FIELD);
    }

    /** The affected SOP instance UID (0000,1000), or null when absent. */
    public String getAffectedSOPInstance() {
        return getUI(AFFECTED_SOP_INSTANCE_UID);
    }

    /** True unless the command data set type (0000,0800) says that no data set follows. */
    boolean hasDataSet() {
        int type = getUS(COMMAND_DATA_SET_TYPE);
        return type != -1 && type != NO_DATA_SET;
    }

    /** The C-ECHO-RSP to a C-ECHO-RQ, with the given status. */
    public static Command createCEchoRes(Command request, int status) throws DicomException {
        return createResponse(request, C_ECHO_RSP, status);
    }

    /** The C-STORE-RSP to a C-STORE-RQ, with the given status and the request's SOP instance. */
    public static Command createCStoreRes(Command request, int status) throws DicomException {
        Command response = createResponse(request, C_STORE_RSP, status);
        String instance = request.getAffectedSOPInstance();
        if (instance != null) {
            response.setUI(AFFECTED_SOP_INSTANCE_UID, instance);
        }
        return response;
    }

    private static Command createResponse(Command request, int commandField, int status) throws DicomException {
        int messageId = request.getUS(MESSAGE_ID);
        if (messageId == -1) {
            throw new DicomException("The request has no message ID (0000,0110)");
        }
        Command response = new Command();
        String sopClass = request.getUI(AFFECTED_SOP_CLASS_UID);
        if (sopClass != null) {
            response.setUI(AFFECTED_SOP_CLASS_UID, sopClass);
        }
        response.setUS(COMMAND_FIELD, commandField);
        response.setUS(MESSAGE_ID_BEING_RESPONDED_TO, messageId);
        response.setUS(COMMAND_DATA_SET_TYPE, NO_DATA_SET);
        response.setUS(STATUS, status);
        return response;
    }

    /** An US element's value, -1 when absent or empty. */
    private int getUS(int element) {
        byte[] value = mElements.get(element);
        return value == null || value.length < 2 ? -1 : getShort(value, 0);
    }

    /** A UI element's value without its padding, null when absent. */
    private String getUI(int element) {
        byte[] value = mElements.get(element);
        if (value == null) {
            return null;
        }
        int end = value.length;
        while (end > 0 && (value[end - 1] == 0 || value[end - 1] == ' ')) {
            end--;
        }
        return new String(value, 0, end, StandardCharsets.US_ASCII);
    }

    private void setUS(int element, int value) {
        mElements.put(element, new byte[] { (byte) value, (byte) (value >>> 8) });
    }

    /** Sets a UI element, padded to even length with a NUL byte (PS3.5 section 9.1). */
    private void setUI(int element, String uid) {
        byte[] text = uid.getBytes(StandardCharsets.US_ASCII);
        byte[] value = new byte[text.length + (text.length & 1)];
        System.arraycopy(text, 0, value, 0, text.length);
        mElements.put(element, value);
    }

    private static void writeHeader(ByteArrayOutputStream bytes, int element, int length) {
        writeShort(bytes, 0x0000);
        writeShort(bytes, element);
        writeShort(bytes, length);
        writeShort(bytes, length >>> 16);
    }

    private static void writeShort(ByteArrayOutputStream bytes, int value) {
        bytes.write(value);
        bytes.write(value >>> 8);
    }

    private static int getShort(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    private static String hex(int value) {
        return String.format("%04X", value);
    }
}
