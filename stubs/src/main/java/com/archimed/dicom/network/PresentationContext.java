/*
 * Stand-in: part of a small working replacement of the network layer of the DICOM toolkit the
 * project's code is written against (that toolkit is served by no registry). Written from the
 * project's callers and the public DICOM standard (PS3.7 message exchange, PS3.8 upper layer) only.
 */
package com.archimed.dicom.network;

import com.archimed.dicom.UID;
import com.archimed.dicom.UIDEntry;
import com.archimed.dicom.UnknownUIDException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One presentation context: as proposed in an association request (ID, abstract syntax, proposed
 * transfer syntaxes) or as answered in an acknowledge (the result and the accepted transfer syntax).
 * A UID the toolkit's table does not hold gets an entry of its own with constant -1, so it is never
 * among the supported constants.
 */
public class PresentationContext {
    /** Results of PS3.8 section 9.3.3.2. */
    static final int ACCEPTANCE = 0;
    static final int ABSTRACT_SYNTAX_NOT_SUPPORTED = 3;
    static final int TRANSFER_SYNTAXES_NOT_SUPPORTED = 4;

    private final int mId;
    private final UIDEntry mAbstractSyntax;
    private final List<UIDEntry> mProposedTS;
    private final int mResult;
    private final UIDEntry mAcceptedTS;

    PresentationContext(int id, UIDEntry abstractSyntax, List<UIDEntry> proposedTS) {
        this(id, abstractSyntax, proposedTS, -1, null);
    }

    PresentationContext(int id, UIDEntry abstractSyntax, List<UIDEntry> proposedTS, int result, UIDEntry acceptedTS) {
        mId = id;
        mAbstractSyntax = abstractSyntax;
        mProposedTS = Collections.unmodifiableList(new ArrayList<UIDEntry>(proposedTS));
        mResult = result;
        mAcceptedTS = acceptedTS;
    }

    /** The entry of a UID string received from the peer; an unknown UID gets constant -1. */
    static UIDEntry entryOf(String uid) {
        try {
            return UID.getUIDEntry(uid);
        } catch (UnknownUIDException e) {
            return new UIDEntry(-1, uid, "unknown UID");
        }
    }

    public int getID() {
        return mId;
    }

    public UIDEntry getAbstractSyntax() {
        return mAbstractSyntax;
    }

    /** The transfer syntaxes the requester proposed, in its order. */
    public List<UIDEntry> getProposedTS() {
        return mProposedTS;
    }

    /** The accepted transfer syntax; null unless the context was accepted. */
    public UIDEntry getAcceptedTS() {
        return mAcceptedTS;
    }

    int getResult() {
        return mResult;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append("presentation context ").append(mId).append(": abstract syntax ").append(describe(mAbstractSyntax));
        if (mResult < 0) {
            for (UIDEntry ts : mProposedTS) {
                text.append("\n    proposed transfer syntax ").append(describe(ts));
            }
        } else if (mResult == ACCEPTANCE) {
            text.append("\n    accepted with transfer syntax ").append(describe(mAcceptedTS));
        } else {
            text.append("\n    rejected (result ").append(mResult).append(mResult == ABSTRACT_SYNTAX_NOT_SUPPORTED ? ", abstract syntax not supported)"
                    : mResult == TRANSFER_SYNTAXES_NOT_SUPPORTED ? ", transfer syntaxes not supported)" : ")");
        }
        return text.toString();
    }

    private static String describe(UIDEntry entry) {
        return entry.getValue() + " (" + entry.getName() + ")";
    }
}
