/*
 * Checks how Modality finds its constants by code, which default SOP class UID each constant
 * reports, and which modalities consult a SeriesSplittingPolicy about single-image data sets.
 */
package com.syrobex.lib.dicomtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModalityTest {

    @Test
    public void modalitiesAreFoundByTheirTrimmedCode() {
        // The code is trimmed and matched regardless of case; a code with no match gives UNKNOWN
        // rather than null.
        assertEquals(Modality.MG, Modality.getInstance(" mg "));
        assertEquals(Modality.UNKNOWN, Modality.getInstance("XX"));
        assertEquals("1.2.840.10008.5.1.4.1.1.1.2", Modality.MG.getDefaultSopClassUid());
        assertEquals("1.2.840.10008.5.1.4.1.1.66.1", Modality.REG.getDefaultSopClassUid());
        // no SOP class constant: the lookup's IllegalValueException gives none
        assertNull(Modality.OT.getDefaultSopClassUid());
    }

    @Test
    public void onlyListedModalitiesAskThePolicyAboutSingleImageDatasets() {
        // US follows the policy's answer. CR wants single images even when the policy says no, and
        // CT never does, even when the policy says yes.
        SeriesSplittingPolicy never = modality -> false;
        assertFalse(Modality.wantsSingleImageDatasets(Modality.US, never));
        assertTrue(Modality.wantsSingleImageDatasets(Modality.US, modality -> true));
        assertTrue(Modality.wantsSingleImageDatasets(Modality.CR, never));
        assertFalse(Modality.wantsSingleImageDatasets(Modality.CT, modality -> true));
    }
}
