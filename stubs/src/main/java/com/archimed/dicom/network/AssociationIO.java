/*
 * Stand-in: part of a small working replacement of the network layer of the DICOM toolkit the
 * project's code is written against (that toolkit is served by no registry). Written from the
 * project's callers and the public DICOM standard (PS3.7 message exchange, PS3.8 upper layer) only.
 */
package com.archimed.dicom.network;

import com.archimed.dicom.DicomException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;

/**
 * The acceptor's side of a DICOM association over one connection (PS3.8 upper layer protocol):
 * reads the association request, writes the answer, then reads DIMSE messages and release or abort
 * requests and writes DIMSE responses, release responses and aborts.
 * <p>
 * A connection closed by the peer where a PDU should start is read as an Abort from the service
 * provider (PS3.8 action AA-4). Once an abort has been read or written, read() returns that Abort
 * again without reading.
 */
public class AssociationIO {
    private static final int DEFAULT_MAX_PDU_LENGTH = 16384;
    /** Bound on the association PDUs and command sets held in memory whole. */
    private static final int MAX_BUFFERED_LENGTH = 1 << 20;

    private static final int PDU_ASSOCIATE_RQ = 0x01;
    private static final int PDU_ASSOCIATE_AC = 0x02;
    private static final int PDU_ASSOCIATE_RJ = 0x03;
    private static final int PDU_P_DATA_TF = 0x04;
    private static final int PDU_RELEASE_RQ = 0x05;
    private static final int PDU_RELEASE_RP = 0x06;
    private static final int PDU_ABORT = 0x07;

    /** Message control header bits of a PDV (PS3.8 annex E.2). */
    private static final int PDV_COMMAND = 0x01;
    private static final int PDV_LAST_FRAGMENT = 0x02;

    private final DataInputStream mInput;
    private final OutputStream mOutput;
    private int mMaxPduLength = DEFAULT_MAX_PDU_LENGTH;
    /** The requester's maximum P-DATA-TF length; 0 when it set no limit. */
    private int mPeerMaxPduLength = 0;
    private boolean mRequestRead = false;
    private boolean mAssociated = false;
    private Abort mAbort = null;

    /** Bytes not yet read of the current P-DATA-TF PDU. */
    private long mPduRemaining = 0;
    /** The header of the PDV read last. */
    private int mPdvContextId;
    private int mPdvControl;
    private int mPdvLength;

    /** The data set stream of the Dimse read last, until it has been read to its end. */
    private DataSetStream mDataSet = null;

    public AssociationIO(InputStream input, OutputStream output) {
        mInput = new DataInputStream(input);
        mOutput = output;
    }

    /**
     * The largest P-DATA-TF PDU (length field value, PS3.8 section 9.3.5) this side writes; a
     * smaller maximum that the requester gave in its association request wins. Received PDUs of any
     * length are read, as a data set is streamed and never held whole.
     */
    public void setMaxPduLength(int maxPduLength) {
        mMaxPduLength = maxPduLength;
    }

    /**
     * Reads the next message: a Request first, then a Dimse once its whole command set has
     * arrived, a ReleaseRequest, a ReleaseResponse or an Abort. The rest of a data set that the
     * previous Dimse left unread is read and dropped first.
     *
     * @throws DicomException on a PDU that breaks the protocol or cannot be parsed
     * @throws IOException when the connection fails
     */
    public ULServiceMessage read() throws IOException, DicomException {
        try {
            if (mAbort != null) {
                return mAbort;
            }
            if (mDataSet != null) {
                mDataSet.drain();
                mDataSet = null;
            }
            if (mPduRemaining > 0) {
                // further PDVs of the same P-DATA-TF PDU
                return readDimse();
            }
            int type = mInput.read();
            if (type < 0) {
                throw connectionClosed();
            }
            long length = readPduLength();
            switch (type) {
            case PDU_ASSOCIATE_RQ:
                if (mRequestRead) {
                    throw new DicomException("Unexpected second A-ASSOCIATE-RQ");
                }
                Request request = Request.parse(readBody(length));
                mRequestRead = true;
                mPeerMaxPduLength = request.getMaxPduLength();
                return request;
            case PDU_P_DATA_TF:
                if (!mAssociated) {
                    throw new DicomException("P-DATA-TF before the association was accepted");
                }
                mPduRemaining = length;
                return readDimse();
            case PDU_RELEASE_RQ:
                readBody(length);
                return new ReleaseRequest();
            case PDU_RELEASE_RP:
                readBody(length);
                return new ReleaseResponse();
            case PDU_ABORT:
                return readAbort(length);
            case PDU_ASSOCIATE_AC:
            case PDU_ASSOCIATE_RJ:
            default:
                throw new DicomException("Unexpected PDU of type 0x" + Integer.toHexString(type));
            }
        } catch (AbortedException e) {
            if (!mRequestRead) {
                throw new EOFException("Connection closed before an association request");
            }
            return mAbort;
        } catch (DicomException | ProtocolException e) {
            abortAfterProtocolError();
            throw e;
        }
    }

    /**
     * Ends the association after a PDU that breaks the protocol: an A-ABORT from the service
     * provider goes to the peer (PS3.8 action AA-8) and read() returns it from now on.
     */
    private void abortAfterProtocolError() {
        if (mAbort != null) {
            return;
        }
        mAbort = new Abort(Abort.DICOM_UL_SERVICE_PROVIDER, Abort.REASON_NOT_SPECIFIED);
        try {
            mOutput.write(mAbort.toPdu());
            mOutput.flush();
        } catch (IOException e) {
            // the connection is ending anyway
        }
    }

    /**
     * Writes a message: a Response to the request, a Dimse (its command set, fragmented to the
     * negotiated maximum PDU length), a ReleaseResponse or an Abort. Once the association has been
     * aborted (by either side, or by the connection closing) nothing more is sent.
     *
     * @throws DicomException for a message this side does not write (a Request, or a Dimse with
     *             a data set)
     */
    public void write(ULServiceMessage message) throws IOException, DicomException {
        if (mAbort != null) {
            return;
        }
        if (message instanceof Dimse) {
            writeDimse((Dimse) message);
        } else {
            byte[] pdu = message.toPdu();
            if (pdu == null) {
                throw new DicomException("Cannot write " + message.getClass().getSimpleName());
            }
            mOutput.write(pdu);
            if (message instanceof Acknowledge) {
                mAssociated = true;
            } else if (message instanceof Abort) {
                mAbort = (Abort) message;
            }
        }
        mOutput.flush();
    }

    private void writeDimse(Dimse dimse) throws IOException, DicomException {
        if (dimse.getDataSet() != null) {
            throw new DicomException("This stand-in writes no data set in a DIMSE message");
        }
        writeFragments(dimse.getPresentationContextId(), dimse.getCommand().encode(), PDV_COMMAND);
    }

    /** Writes bytes as PDVs of one P-DATA-TF PDU each, none longer than the write limit. */
    private void writeFragments(int contextId, byte[] bytes, int control) throws IOException {
        int maxFragment = Math.max(1, getWriteLimit() - 6);
        int offset = 0;
        do {
            int fragment = Math.min(maxFragment, bytes.length - offset);
            boolean last = offset + fragment == bytes.length;
            byte[] pdu = new byte[12 + fragment];
            pdu[0] = PDU_P_DATA_TF;
            PduBuffer.putInt(pdu, 2, 6 + fragment);
            PduBuffer.putInt(pdu, 6, 2 + fragment);
            pdu[10] = (byte) contextId;
            pdu[11] = (byte) (control | (last ? PDV_LAST_FRAGMENT : 0));
            System.arraycopy(bytes, offset, pdu, 12, fragment);
            mOutput.write(pdu);
            offset += fragment;
        } while (offset < bytes.length);
    }

    private int getWriteLimit() {
        int limit = mMaxPduLength > 0 ? mMaxPduLength : DEFAULT_MAX_PDU_LENGTH;
        if (mPeerMaxPduLength > 0 && mPeerMaxPduLength < limit) {
            limit = mPeerMaxPduLength;
        }
        return limit;
    }

    /** Reads command fragments up to the last one and returns their Dimse. */
    private Dimse readDimse() throws IOException, DicomException {
        ByteArrayOutputStream commandBytes = new ByteArrayOutputStream();
        int contextId = -1;
        do {
            readPdvHeader();
            if ((mPdvControl & PDV_COMMAND) == 0) {
                throw new DicomException("Data set fragment received where a command was expected");
            }
            if (contextId != -1 && contextId != mPdvContextId) {
                throw new DicomException("Command fragments on presentation contexts " + contextId + " and " + mPdvContextId);
            }
            contextId = mPdvContextId;
            if (commandBytes.size() + mPdvLength > MAX_BUFFERED_LENGTH) {
                throw new DicomException("Command set longer than " + MAX_BUFFERED_LENGTH + " bytes");
            }
            byte[] fragment = new byte[mPdvLength];
            readFully(fragment);
            commandBytes.write(fragment, 0, fragment.length);
        } while ((mPdvControl & PDV_LAST_FRAGMENT) == 0);

        Command command = Command.parse(commandBytes.toByteArray());
        Dimse dimse = new Dimse(contextId, command, null);
        if (command.hasDataSet()) {
            mDataSet = new DataSetStream(contextId);
            dimse.setDataSetInputStream(mDataSet);
        }
        return dimse;
    }

    /**
     * Reads the next PDV header, from the current P-DATA-TF PDU or from the next PDU, which must
     * then be a P-DATA-TF (an abort there throws AbortedException).
     */
    private void readPdvHeader() throws IOException {
        while (mPduRemaining == 0) {
            int type = mInput.read();
            if (type < 0) {
                throw connectionClosed();
            }
            long length = readPduLength();
            if (type == PDU_ABORT) {
                readAbort(length);
                throw new AbortedException("The association was aborted by the peer");
            } else if (type != PDU_P_DATA_TF) {
                throw new ProtocolException("PDU of type 0x" + Integer.toHexString(type) + " received inside a DIMSE message");
            }
            mPduRemaining = length;
        }
        if (mPduRemaining < 6) {
            throw new ProtocolException("Truncated PDV in a P-DATA-TF PDU");
        }
        long pdvLength = readInt() & 0xffffffffL;
        if (pdvLength < 2 || pdvLength > mPduRemaining - 4 || pdvLength > Integer.MAX_VALUE) {
            throw new ProtocolException("PDV of length " + pdvLength + " does not fit its P-DATA-TF PDU");
        }
        mPduRemaining -= 4 + pdvLength;
        mPdvContextId = readUnsignedByte();
        mPdvControl = readUnsignedByte();
        mPdvLength = (int) (pdvLength - 2);
    }

    private Abort readAbort(long length) throws IOException {
        byte[] body = readBody(length);
        mAbort = new Abort(body.length >= 4 ? body[2] & 0xff : 0, body.length >= 4 ? body[3] & 0xff : 0);
        return mAbort;
    }

    private long readPduLength() throws IOException {
        readUnsignedByte();
        return readInt() & 0xffffffffL;
    }

    private int readUnsignedByte() throws IOException {
        try {
            return mInput.readUnsignedByte();
        } catch (EOFException e) {
            throw connectionClosed();
        }
    }

    private int readInt() throws IOException {
        try {
            return mInput.readInt();
        } catch (EOFException e) {
            throw connectionClosed();
        }
    }

    private byte[] readBody(long length) throws IOException {
        if (length > MAX_BUFFERED_LENGTH) {
            throw new ProtocolException("PDU of " + length + " bytes is longer than " + MAX_BUFFERED_LENGTH);
        }
        byte[] body = new byte[(int) length];
        readFully(body);
        return body;
    }

    private void readFully(byte[] bytes) throws IOException {
        try {
            mInput.readFully(bytes);
        } catch (EOFException e) {
            throw connectionClosed();
        }
    }

    /** The connection ended: recorded as a provider abort, raised as an EOFException. */
    private EOFException connectionClosed() {
        if (mAbort == null) {
            mAbort = new Abort(Abort.DICOM_UL_SERVICE_PROVIDER, Abort.REASON_NOT_SPECIFIED);
        }
        return new AbortedException("The connection was closed by the peer");
    }

    /** The association ended (aborted or the connection closed) while reading. */
    private static class AbortedException extends EOFException {
        private static final long serialVersionUID = 1L;

        AbortedException(String message) {
            super(message);
        }
    }

    /**
     * The data set fragments of one DIMSE message, read from the PDUs as the caller asks for them;
     * ends after the last fragment.
     */
    private final class DataSetStream extends InputStream {
        private final int mContextId;
        private int mFragmentRemaining = 0;
        private boolean mLastFragment = false;

        DataSetStream(int contextId) {
            mContextId = contextId;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int count = read(one, 0, 1);
            return count < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            if (!nextBytes()) {
                return -1;
            }
            int count = mInput.read(buffer, offset, Math.min(length, mFragmentRemaining));
            if (count < 0) {
                throw connectionClosed();
            }
            mFragmentRemaining -= count;
            return count;
        }

        @Override
        public long skip(long count) throws IOException {
            if (count <= 0 || !nextBytes()) {
                return 0;
            }
            long skipped = mInput.skip(Math.min(count, mFragmentRemaining));
            if (skipped <= 0) {
                // skip() may stop short; read() tells the end of the connection apart
                int one = read();
                return one < 0 ? 0 : 1;
            }
            mFragmentRemaining -= (int) skipped;
            return skipped;
        }

        @Override
        public int available() throws IOException {
            return Math.min(mFragmentRemaining, mInput.available());
        }

        /** Reads and drops the rest of the data set; nothing when the association was aborted. */
        @Override
        public void close() throws IOException {
            if (mAbort == null) {
                drain();
            }
        }

        void drain() throws IOException {
            while (skip(Long.MAX_VALUE) > 0) {
                // until the last fragment has been read
            }
        }

        /** Whether bytes follow, reading the next fragment's PDV header when needed. */
        private boolean nextBytes() throws IOException {
            while (mFragmentRemaining == 0) {
                if (mLastFragment) {
                    return false;
                }
                if (mAbort != null) {
                    throw new AbortedException("The association was aborted");
                }
                try {
                    readPdvHeader();
                    if ((mPdvControl & PDV_COMMAND) != 0) {
                        throw new ProtocolException("Command fragment received inside a data set");
                    }
                    if (mPdvContextId != mContextId) {
                        throw new ProtocolException("Data set fragment on presentation context " + mPdvContextId + " where " + mContextId + " was expected");
                    }
                } catch (ProtocolException e) {
                    abortAfterProtocolError();
                    throw e;
                }
                mFragmentRemaining = mPdvLength;
                mLastFragment = (mPdvControl & PDV_LAST_FRAGMENT) != 0;
            }
            return true;
        }
    }
}
