/*
 * Stand-in: part of a small working replacement of the network layer of the DICOM toolkit the
 * project's code is written against (that toolkit is served by no registry). Written from the
 * project's callers and the public DICOM standard (PS3.7 message exchange, PS3.8 upper layer) only.
 */
package com.archimed.dicom.network;

import java.util.ArrayList;
import java.util.List;

/**
 * A-ASSOCIATE-AC (PS3.8 section 9.3.3): the association is accepted. It answers every proposed
 * presentation context; getPresentationContexts() and getPresentationContext(i) list the accepted
 * ones only, each with its accepted transfer syntax.
 */
public class Acknowledge extends Response {
    /** The implementation class UID of this stand-in (a UUID-derived UID, PS3.5 section B.2). */
    static final String IMPLEMENTATION_CLASS_UID = "2.25.218539711183110700248246433347366602044";
    static final String IMPLEMENTATION_VERSION_NAME = "STANDIN_UL_1";
    private static final int DEFAULT_MAX_PDU_SIZE = 16384;
    private static final String IMPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2";

    private final Request mRequest;
    private final List<PresentationContext> mAnswers;
    private final List<PresentationContext> mAccepted = new ArrayList<PresentationContext>();
    private int mMaxPduSize = DEFAULT_MAX_PDU_SIZE;

    /**
     * @param answers one answered context per proposed context, accepted or not
     */
    Acknowledge(Request request, List<PresentationContext> answers) {
        mRequest = request;
        mAnswers = answers;
        for (PresentationContext answer : answers) {
            if (answer.getResult() == PresentationContext.ACCEPTANCE) {
                mAccepted.add(answer);
            }
        }
    }

    /** The largest P-DATA-TF PDU this side receives, sent to the requester (0: no limit). */
    public void setMaxPduSize(int maxPduSize) {
        mMaxPduSize = maxPduSize;
    }

    /** The number of accepted presentation contexts. */
    public int getPresentationContexts() {
        return mAccepted.size();
    }

    public PresentationContext getPresentationContext(int i) {
        return mAccepted.get(i);
    }

    @Override
    public int getMessageType() {
        return ASSOCIATE_ACKNOWLEDGE;
    }

    @Override
    byte[] toPdu() {
        PduBuffer pdu = new PduBuffer(0x02);
        pdu.writeShort(1); // protocol version
        pdu.writeShort(0);
        // reserved fields, sent as received in the request
        pdu.writeTitle(mRequest.getCalledTitle());
        pdu.writeTitle(mRequest.getCallingTitle());
        pdu.writeBytes(new byte[32]);
        pdu.writeItem(0x10, mRequest.getApplicationContext());
        for (PresentationContext answer : mAnswers) {
            PduBuffer item = new PduBuffer(0);
            item.writeByte(answer.getID());
            item.writeByte(0);
            item.writeByte(answer.getResult());
            item.writeByte(0);
            // the transfer syntax sub-item is not significant for a rejected context
            String ts = answer.getAcceptedTS() != null ? answer.getAcceptedTS().getValue()
                    : answer.getProposedTS().isEmpty() ? IMPLICIT_VR_LITTLE_ENDIAN : answer.getProposedTS().get(0).getValue();
            item.writeItem(0x40, ts);
            pdu.writeItem(0x21, item.body());
        }
        PduBuffer userInformation = new PduBuffer(0);
        PduBuffer maxLength = new PduBuffer(0);
        maxLength.writeInt(mMaxPduSize);
        userInformation.writeItem(0x51, maxLength.body());
        userInformation.writeItem(0x52, IMPLEMENTATION_CLASS_UID);
        userInformation.writeItem(0x55, IMPLEMENTATION_VERSION_NAME);
        pdu.writeItem(0x50, userInformation.body());
        return pdu.toPdu();
    }

    @Override
    public String toString() {
        return mRequest.describe("A-ASSOCIATE-AC", mMaxPduSize, IMPLEMENTATION_CLASS_UID, IMPLEMENTATION_VERSION_NAME, mAnswers);
    }
}
