/*
 * Stand-in: part of a small working replacement of the network layer of the DICOM toolkit the
 * project's code is written against (that toolkit is served by no registry). Written from the
 * project's callers and the public DICOM standard (PS3.7 message exchange, PS3.8 upper layer) only.
 */
package com.archimed.dicom.network;

/**
 * A-RELEASE-RP (PS3.8 section 9.3.7): the answer to a release request.
 */
public class ReleaseResponse extends ULServiceMessage {

    @Override
    public int getMessageType() {
        return RELEASE_RESPONSE;
    }

    @Override
    byte[] toPdu() {
        return PduBuffer.emptyPdu(0x06);
    }

    @Override
    public String toString() {
        return "A-RELEASE-RP";
    }
}
