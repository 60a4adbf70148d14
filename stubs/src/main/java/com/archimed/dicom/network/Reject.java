/*
 * Stand-in: part of a small working replacement of the network layer of the DICOM toolkit the
 * project's code is written against (that toolkit is served by no registry). Written from the
 * project's callers and the public DICOM standard (PS3.7 message exchange, PS3.8 upper layer) only.
 */
package com.archimed.dicom.network;

/**
 * A-ASSOCIATE-RJ (PS3.8 section 9.3.4): the association request is rejected, permanently, by the
 * service user (this side).
 */
public class Reject extends Response {
    static final int RESULT_REJECTED_PERMANENT = 1;
    static final int SOURCE_SERVICE_USER = 1;
    static final int REASON_NO_REASON_GIVEN = 1;
    static final int REASON_APPLICATION_CONTEXT_NOT_SUPPORTED = 2;
    static final int REASON_CALLING_AE_NOT_RECOGNIZED = 3;
    static final int REASON_CALLED_AE_NOT_RECOGNIZED = 7;

    private final int mReason;

    Reject(int reason) {
        mReason = reason;
    }

    @Override
    public int getMessageType() {
        return ASSOCIATE_REJECT;
    }

    @Override
    byte[] toPdu() {
        PduBuffer pdu = new PduBuffer(0x03);
        pdu.writeByte(0);
        pdu.writeByte(RESULT_REJECTED_PERMANENT);
        pdu.writeByte(SOURCE_SERVICE_USER);
        pdu.writeByte(mReason);
        return pdu.toPdu();
    }

    @Override
    public String toString() {
        String reason;
        switch (mReason) {
        case REASON_NO_REASON_GIVEN:
            reason = "no reason given";
            break;
        case REASON_APPLICATION_CONTEXT_NOT_SUPPORTED:
            reason = "application context name not supported";
            break;
        case REASON_CALLING_AE_NOT_RECOGNIZED:
            reason = "calling AE title not recognized";
            break;
        case REASON_CALLED_AE_NOT_RECOGNIZED:
            reason = "called AE title not recognized";
            break;
        default:
            reason = "reason " + mReason;
        }
        return "A-ASSOCIATE-RJ (result " + RESULT_REJECTED_PERMANENT + " permanent, source " + SOURCE_SERVICE_USER + ", " + reason + ")";
    }
}
