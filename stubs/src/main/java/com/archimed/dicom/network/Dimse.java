/*
 * Stand-in: part of a small working replacement of the network layer of the DICOM toolkit the
 * project's code is written against (that toolkit is served by no registry). Written from the
 * project's callers and the public DICOM standard (PS3.7 message exchange, PS3.8 upper layer) only.
 */
package com.archimed.dicom.network;

import com.archimed.dicom.DicomObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A DIMSE message carried in P-DATA-TF PDUs: the command set and, for a received message with a
 * data set, a stream of the data set's bytes. AssociationIO.read() returns a Dimse as soon as the
 * whole command set has arrived; the data set is then read from getDataSetInputStream() as the
 * following P-DATA-TF PDUs bring it.
 */
public class Dimse extends ULServiceMessage {
    private final int mPresentationContextId;
    private final Command mCommand;
    private final DicomObject mDataSet;
    private InputStream mDataSetInput = new ByteArrayInputStream(new byte[0]);

    /**
     * A message to write. This stand-in writes command-only messages: the data set must be null.
     */
    public Dimse(int presentationContextId, Command command, DicomObject dataSet) {
        mPresentationContextId = presentationContextId;
        mCommand = command;
        mDataSet = dataSet;
    }

    @Override
    public int getMessageType() {
        return DATA;
    }

    @Override
    byte[] toPdu() {
        // AssociationIO fragments a DIMSE message into P-DATA-TF PDUs itself
        return null;
    }

    public Command getCommand() {
        return mCommand;
    }

    public int getPresentationContextId() {
        return mPresentationContextId;
    }

    DicomObject getDataSet() {
        return mDataSet;
    }

    /**
     * The received data set's bytes, in the transfer syntax of the presentation context, read
     * from the network as they arrive; the stream ends (-1) after the last data fragment.
     * close() reads and drops the rest of the data set. Empty when no data set follows the
     * command. AssociationIO.read() drops whatever of it was left unread before reading on.
     */
    public InputStream getDataSetInputStream() {
        return mDataSetInput;
    }

    void setDataSetInputStream(InputStream input) {
        mDataSetInput = input;
    }
}
