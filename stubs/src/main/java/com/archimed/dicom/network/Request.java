/*
 * Stand-in: part of a small working replacement of the network layer of the DICOM toolkit the
 * project's code is written against (that toolkit is served by no registry). Written from the
 * project's callers and the public DICOM standard (PS3.7 message exchange, PS3.8 upper layer) only.
 */
package com.archimed.dicom.network;

import com.archimed.dicom.DicomException;
import com.archimed.dicom.UIDEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A-ASSOCIATE-RQ (PS3.8 section 9.3.2) as received from a peer: AE titles, application context,
 * proposed presentation contexts and the user information this layer uses (maximum length,
 * implementation class UID and version name). Items it does not know are skipped.
 */
public class Request extends ULServiceMessage {
    private static final int FIXED_FIELDS_LENGTH = 68;

    private String mCalledTitle = "";
    private String mCallingTitle = "";
    private String mApplicationContext = "";
    private int mMaxPduLength = 0;
    private String mImplementationClassUid = "";
    private String mImplementationVersionName = "";
    private final List<PresentationContext> mContexts = new ArrayList<PresentationContext>();

    private Request() {
    }

    /** Parses the body of an A-ASSOCIATE-RQ PDU (everything after the six-byte PDU header). */
    static Request parse(byte[] body) throws DicomException {
        if (body.length < FIXED_FIELDS_LENGTH) {
            throw new DicomException("Malformed A-ASSOCIATE-RQ: " + body.length + " bytes");
        }
        Request request = new Request();
        request.mCalledTitle = PduBuffer.getString(body, 4, 16);
        request.mCallingTitle = PduBuffer.getString(body, 20, 16);
        int offset = FIXED_FIELDS_LENGTH;
        while (offset < body.length) {
            int type = itemType(body, offset, body.length);
            int length = itemLength(body, offset, body.length);
            int valueOffset = offset + 4;
            switch (type) {
            case 0x10:
                request.mApplicationContext = PduBuffer.getString(body, valueOffset, length);
                break;
            case 0x20:
                request.mContexts.add(parseContext(body, valueOffset, length));
                break;
            case 0x50:
                request.parseUserInformation(body, valueOffset, length);
                break;
            default:
                // unrecognized items are skipped
                break;
            }
            offset = valueOffset + length;
        }
        return request;
    }

    private static int itemType(byte[] body, int offset, int end) throws DicomException {
        if (offset + 4 > end) {
            throw new DicomException("Malformed A-ASSOCIATE-RQ: truncated item at offset " + offset);
        }
        return body[offset] & 0xff;
    }

    /** The item's value length, checked against the end of the enclosing item. */
    private static int itemLength(byte[] body, int offset, int end) throws DicomException {
        int length = PduBuffer.getShort(body, offset + 2);
        if (offset + 4 + length > end) {
            throw new DicomException("Malformed A-ASSOCIATE-RQ: item of type " + (body[offset] & 0xff) + " overruns the PDU");
        }
        return length;
    }

    private static PresentationContext parseContext(byte[] body, int offset, int length) throws DicomException {
        if (length < 4) {
            throw new DicomException("Malformed A-ASSOCIATE-RQ: presentation context item of " + length + " bytes");
        }
        int id = body[offset] & 0xff;
        UIDEntry abstractSyntax = null;
        List<UIDEntry> transferSyntaxes = new ArrayList<UIDEntry>();
        int end = offset + length;
        int subOffset = offset + 4;
        while (subOffset < end) {
            int type = itemType(body, subOffset, end);
            int subLength = itemLength(body, subOffset, end);
            String uid = PduBuffer.getString(body, subOffset + 4, subLength);
            if (type == 0x30) {
                abstractSyntax = PresentationContext.entryOf(uid);
            } else if (type == 0x40) {
                transferSyntaxes.add(PresentationContext.entryOf(uid));
            }
            subOffset += 4 + subLength;
        }
        if (abstractSyntax == null) {
            throw new DicomException("Malformed A-ASSOCIATE-RQ: presentation context " + id + " has no abstract syntax");
        }
        return new PresentationContext(id, abstractSyntax, transferSyntaxes);
    }

    private void parseUserInformation(byte[] body, int offset, int length) throws DicomException {
        int end = offset + length;
        int subOffset = offset;
        while (subOffset < end) {
            int type = itemType(body, subOffset, end);
            int subLength = itemLength(body, subOffset, end);
            int valueOffset = subOffset + 4;
            if (type == 0x51 && subLength == 4) {
                mMaxPduLength = PduBuffer.getInt(body, valueOffset);
            } else if (type == 0x52) {
                mImplementationClassUid = PduBuffer.getString(body, valueOffset, subLength);
            } else if (type == 0x55) {
                mImplementationVersionName = PduBuffer.getString(body, valueOffset, subLength);
            }
            subOffset = valueOffset + subLength;
        }
    }

    @Override
    public int getMessageType() {
        return ASSOCIATE_REQUEST;
    }

    @Override
    byte[] toPdu() {
        // this layer answers associations; it does not request them
        return null;
    }

    String getCalledTitle() {
        return mCalledTitle;
    }

    public String getCallingTitle() {
        return mCallingTitle;
    }

    String getApplicationContext() {
        return mApplicationContext;
    }

    /** The largest P-DATA-TF PDU the requester receives; 0 when it sets no limit. */
    int getMaxPduLength() {
        return mMaxPduLength;
    }

    /** The number of proposed presentation contexts. */
    public int getPresentationContexts() {
        return mContexts.size();
    }

    public PresentationContext getPresentationContext(int i) {
        return mContexts.get(i);
    }

    @Override
    public String toString() {
        return describe("A-ASSOCIATE-RQ", mMaxPduLength, mImplementationClassUid, mImplementationVersionName, mContexts);
    }

    /** The request's AE titles and application context with the given PDU's other fields, for logs. */
    String describe(String pduName, int maxPduLength, String implementationClassUid, String implementationVersionName,
            List<PresentationContext> contexts) {
        StringBuilder text = new StringBuilder(pduName);
        text.append("\n  called AE title: ").append(mCalledTitle);
        text.append("\n  calling AE title: ").append(mCallingTitle);
        text.append("\n  application context: ").append(mApplicationContext);
        text.append("\n  maximum PDU length: ").append(maxPduLength == 0 ? "unlimited" : Integer.toString(maxPduLength));
        text.append("\n  implementation class UID: ").append(implementationClassUid);
        text.append("\n  implementation version name: ").append(implementationVersionName);
        for (PresentationContext context : contexts) {
            text.append("\n  ").append(context);
        }
        return text.toString();
    }
}
