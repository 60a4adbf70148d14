/*
 * Checks how Uid generates study and series instance UIDs, and how its validation names the first
 * fault it finds in a string.
 */
package com.syrobex.lib.dicomtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Strings;

import java.text.ParseException;

import org.junit.Test;

public class UidTest {

    @Test
    public void generatedUidsAreValidAndRepeatable() throws ParseException {
        String study = Uid.getNewStudyInstanceUid("PAT1", "ACC1", "7", "ORG");
        // The same four inputs give the same study UID, and changing only the accession number
        // changes it, so generation depends on the inputs and is repeatable.
        assertEquals(study, Uid.getNewStudyInstanceUid("PAT1", "ACC1", "7", "ORG"));
        assertNotEquals(study, Uid.getNewStudyInstanceUid("PAT1", "ACC2", "7", "ORG"));
        assertTrue(study, study.startsWith(Uid.IMS_UID_ROOT + ".4.") && Uid.verifyUid(study));

        String series = Uid.getNewSeriesInstanceUid("1.2.3", study);
        // A series UID built from another UID and the study UID passes validation and is
        // recognised by isConvertedSeriesUid.
        assertTrue(series, Uid.verifyUid(series) && Uid.isConvertedSeriesUid(series));
    }

    /**
     * An empty patient ID is rejected with a ParseException instead of producing a UID.
     */
    @Test(expected = ParseException.class)
    public void studyUidNeedsAPatientId() throws ParseException {
        Uid.getNewStudyInstanceUid("", "ACC1", "7", "ORG");
    }

    @Test
    public void validationReportsTheFirstFault() {
        // Each input below has exactly one fault, so each expected value fixes which check catches
        // it. For example, "1.2." fails as TRAILING_DOT, and 65 digits fail on length before any
        // other rule is checked.
        assertEquals(Uid.UidError.NO_ERROR, Uid.validateUid("1.2.0.30"));
        assertEquals(Uid.UidError.INPUT_IS_NULL, Uid.validateUid(null));
        assertEquals(Uid.UidError.INVALID_LENGTH, Uid.validateUid(Strings.repeat("1", 65)));
        assertEquals(Uid.UidError.INPUT_IS_ZERO, Uid.validateUid("0"));
        assertEquals(Uid.UidError.LEADING_DOT, Uid.validateUid(".01"));
        assertEquals(Uid.UidError.TRAILING_DOT, Uid.validateUid("1.2."));
        assertEquals(Uid.UidError.INVALID_CHARACTER, Uid.validateUid("1.a"));
        assertEquals(Uid.UidError.LEADING_ZERO, Uid.validateUid("1.02"));
        assertEquals(Uid.UidError.CONSECUTIVE_DOTS, Uid.validateUid("1..2"));
        // getVerifiedUid repairs instead of rejecting: leading zeros in each component are
        // stripped, so 002 becomes 2 and 030 becomes 30, while a lone 0 stays.
        assertEquals("1.2.0.30", Uid.getVerifiedUid("1.002.0.030"));
    }
}
