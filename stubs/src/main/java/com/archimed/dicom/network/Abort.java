/*
 * Stand-in: part of a small working replacement of the network layer of the DICOM toolkit the
 * project's code is written against (that toolkit is served by no registry). Written from the
 * project's callers and the public DICOM standard (PS3.7 message exchange, PS3.8 upper layer) only.
 */
package com.archimed.dicom.network;

/**
 * A-ABORT (PS3.8 section 9.3.8). Read from the peer, or written to end the association at once.
 * AssociationIO also reports a connection closed by the peer as a provider abort (PS3.8 state
 * machine, action AA-4).
 */
public class Abort extends ULServiceMessage {
    /** Source: the upper layer service user (this side's application or the peer's). */
    public static final int DICOM_UL_SERVICE_USER = 0;
    /** Source: the upper layer service provider. */
    static final int DICOM_UL_SERVICE_PROVIDER = 2;

    public static final int REASON_NOT_SPECIFIED = 0;

    private final int mSource;
    private final int mReason;

    public Abort(int source, int reason) {
        mSource = source;
        mReason = reason;
    }

    @Override
    public int getMessageType() {
        return ABORT;
    }

    @Override
    byte[] toPdu() {
        PduBuffer pdu = new PduBuffer(0x07);
        pdu.writeByte(0);
        pdu.writeByte(0);
        pdu.writeByte(mSource);
        pdu.writeByte(mReason);
        return pdu.toPdu();
    }

    @Override
    public String toString() {
        return "A-ABORT (source " + mSource + ", reason " + mReason + ")";
    }
}
