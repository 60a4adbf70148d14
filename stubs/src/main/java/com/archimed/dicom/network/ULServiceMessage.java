/*
 * Stand-in: part of a small working replacement of the network layer of the DICOM toolkit the
 * project's code is written against (that toolkit is served by no registry). Written from the
 * project's callers and the public DICOM standard (PS3.7 message exchange, PS3.8 upper layer) only.
 */
package com.archimed.dicom.network;

/**
 * A message of the DICOM upper layer service, as AssociationIO reads and writes it. Its type is
 * 1000 plus the PDU type of PS3.8 section 9.3: 1001 association request, 1002 acknowledge, 1003
 * reject, 1004 data (a DIMSE message), 1005 release request, 1006 release response, 1007 abort.
 */
public abstract class ULServiceMessage {
    static final int ASSOCIATE_REQUEST = 1001;
    static final int ASSOCIATE_ACKNOWLEDGE = 1002;
    static final int ASSOCIATE_REJECT = 1003;
    static final int DATA = 1004;
    static final int RELEASE_REQUEST = 1005;
    static final int RELEASE_RESPONSE = 1006;
    static final int ABORT = 1007;

    public abstract int getMessageType();

    /**
     * The whole PDU (header included) of a message that is not a DIMSE message; null for a Dimse,
     * which AssociationIO fragments itself.
     */
    abstract byte[] toPdu();
}
