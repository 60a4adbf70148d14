/*
 * Stand-in: part of a small working replacement of the network layer of the DICOM toolkit the
 * project's code is written against (that toolkit is served by no registry). Written from the
 * project's callers and the public DICOM standard (PS3.7 message exchange, PS3.8 upper layer) only.
 */
package com.archimed.dicom.network;

import com.archimed.dicom.UIDEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides the answer to an association request.
 */
public final class ResponsePolicy {
    /** The DICOM application context name (PS3.7 section A.2). */
    static final String DICOM_APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";

    private ResponsePolicy() {
    }

    /**
     * Answers an association request. The AE titles must match the given ones (null accepts any
     * title), else the request is rejected. A presentation context is accepted when its abstract
     * syntax constant is in abstractSyntaxes, with the first proposed transfer syntax (in the
     * requester's order) whose constant is in transferSyntaxes; otherwise it is rejected with
     * "abstract syntax not supported" or "transfer syntaxes not supported".
     *
     * @param rejectWhenNoContextAccepted true: a Reject when no context can be accepted; false: an
     *            Acknowledge that rejects every context
     * @return an Acknowledge or a Reject
     */
    public static Response prepareResponse(Request request, String calledTitle, String callingTitle, int[] abstractSyntaxes, int[] transferSyntaxes,
            boolean rejectWhenNoContextAccepted) {
        if (!DICOM_APPLICATION_CONTEXT.equals(request.getApplicationContext())) {
            return new Reject(Reject.REASON_APPLICATION_CONTEXT_NOT_SUPPORTED);
        }
        if (calledTitle != null && !calledTitle.trim().equals(request.getCalledTitle())) {
            return new Reject(Reject.REASON_CALLED_AE_NOT_RECOGNIZED);
        }
        if (callingTitle != null && !callingTitle.trim().equals(request.getCallingTitle())) {
            return new Reject(Reject.REASON_CALLING_AE_NOT_RECOGNIZED);
        }

        List<PresentationContext> answers = new ArrayList<PresentationContext>();
        boolean anyAccepted = false;
        for (int i = 0; i < request.getPresentationContexts(); i++) {
            PresentationContext proposed = request.getPresentationContext(i);
            int result = PresentationContext.ABSTRACT_SYNTAX_NOT_SUPPORTED;
            UIDEntry accepted = null;
            if (contains(abstractSyntaxes, proposed.getAbstractSyntax())) {
                result = PresentationContext.TRANSFER_SYNTAXES_NOT_SUPPORTED;
                for (UIDEntry ts : proposed.getProposedTS()) {
                    if (contains(transferSyntaxes, ts)) {
                        result = PresentationContext.ACCEPTANCE;
                        accepted = ts;
                        anyAccepted = true;
                        break;
                    }
                }
            }
            answers.add(new PresentationContext(proposed.getID(), proposed.getAbstractSyntax(), proposed.getProposedTS(), result, accepted));
        }
        if (!anyAccepted && rejectWhenNoContextAccepted) {
            return new Reject(Reject.REASON_NO_REASON_GIVEN);
        }
        return new Acknowledge(request, answers);
    }

    private static boolean contains(int[] constants, UIDEntry entry) {
        if (constants == null || entry.getConstant() == -1) {
            return false;
        }
        for (int constant : constants) {
            if (constant == entry.getConstant()) {
                return true;
            }
        }
        return false;
    }
}
