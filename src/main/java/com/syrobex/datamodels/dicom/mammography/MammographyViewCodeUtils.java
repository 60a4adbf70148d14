/*
 * Translates between MammographyViewCode values and coded DICOM sequences through one table.
 * getCodeSequenceMacro goes from a view code to a new CodeSequenceMacro built from the table's
 * CodeSequence. lookup goes the other way by resolving a macro to a CodeSequence and searching the
 * table for it. UNKNOWN and ANY map to null, so they have no macro and serve as the result for
 * unmatched input.
 */
package com.syrobex.datamodels.dicom.mammography;

import static DataStructures.CollectionUtilities.finalList;
import static DataStructures.CollectionUtilities.finalMap;

import com.syrobex.datamodels.dicom.CodeSequence;
import com.syrobex.datamodels.dicom.CodeSequences;
import com.syrobex.lib.imaging.CodeSequenceMacro;

import java.util.Map;

public class MammographyViewCodeUtils {

    /**
     * Every enum constant is meant to be a key; the assertion below checks this, but only when
     * assertions are enabled.
     */
    private static final Map<MammographyViewCode, CodeSequence> SEQUENCES_BY_CODE = finalMap(
        MammographyViewCode.ML, CodeSequences.ML,
        MammographyViewCode.MLO, CodeSequences.MLO,
        MammographyViewCode.LM, CodeSequences.LM,
        MammographyViewCode.LMO, CodeSequences.LMO,
        MammographyViewCode.CC, CodeSequences.CC,
        MammographyViewCode.FB, CodeSequences.FB,
        MammographyViewCode.SIO, CodeSequences.SIO,
        MammographyViewCode.XCC, CodeSequences.XCC,
        MammographyViewCode.XCCL, CodeSequences.XCCL,
        MammographyViewCode.XCCM, CodeSequences.XCCM,
        MammographyViewCode.CV, CodeSequences.CV,
        MammographyViewCode.AT, CodeSequences.AT,
        MammographyViewCode.RL, CodeSequences.RL,
        MammographyViewCode.RM, CodeSequences.RM,
        MammographyViewCode.RI, CodeSequences.RI,
        MammographyViewCode.RS, CodeSequences.RS,
        MammographyViewCode.ID, CodeSequences.ID,
        MammographyViewCode.M, CodeSequences.M,
        MammographyViewCode.S, CodeSequences.S,
        MammographyViewCode.TAN, CodeSequences.TAN,
        MammographyViewCode.BTO, CodeSequences.BTO,
        MammographyViewCode.GEN, CodeSequences.GEN,
        MammographyViewCode.BLANK, CodeSequences.BLANK_VIEW_CODE,
        MammographyViewCode.UNKNOWN, null,
        MammographyViewCode.ANY, null
    );

    static {
        assert SEQUENCES_BY_CODE.keySet().containsAll(finalList(MammographyViewCode.values()));
    }

    public static CodeSequenceMacro getCodeSequenceMacro(MammographyViewCode code) {
        // BLANK, BTO and GEN are rejected even though BLANK has a table entry; UNKNOWN and ANY
        // pass and come back as null through convert.
        if (code == MammographyViewCode.BLANK || code == MammographyViewCode.BTO || code == MammographyViewCode.GEN) {
            throw new IllegalArgumentException(code.toString() + " cannot be converted to a CodeSequenceMacro");
        }

        return convert(SEQUENCES_BY_CODE.get(code));
    }

    public static MammographyViewCode lookup(CodeSequenceMacro csm) {
        CodeSequence codeSequence = null;

        if (csm != null) {
            codeSequence = CodeSequence.lookup(csm.getCodeValue(), csm.getCodeMeaning(),
                csm.getCodingSchemeDesignator(), csm.getCodingSchemeVersion());
        }

        // the unknown code is returned for null or non-matching code sequences
        for (MammographyViewCode value : MammographyViewCode.values()) {
            // Entries are compared by reference, so a match needs CodeSequence.lookup to return
            // the very instance held in the table. Constants are scanned in declaration order and
            // UNKNOWN comes before ANY, so a null sequence resolves to UNKNOWN.
            if (SEQUENCES_BY_CODE.get(value) == codeSequence) {
                return value;
            }
        }

        return MammographyViewCode.UNKNOWN;
    }

    private static CodeSequenceMacro convert(CodeSequence codeSequence) {
        if (codeSequence == null) {
            return null;
        }

        // Copies value, designator, version and meaning, and leaves the six remaining macro
        // arguments null; the argument order differs from the one passed to CodeSequence.lookup.
        return new CodeSequenceMacro(
            codeSequence.getCodeValue(),
            codeSequence.getCodingSchemeDesignator(),
            codeSequence.getCodingSchemeVersion(),
            codeSequence.getCodeMeaning(),
            null,
            null,
            null,
            null,
            null,
            null
        );
    }
}
