/*
 * Records, per series, the SOP instances that have been received but not yet stored. The disk
 * cleaner's filter asks it which series to spare, and RenameRequest removes SOPs once they are
 * installed. Every method synchronizes on the tracker itself.
 */
package com.syrobex.viewer.dicomscp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The SOP instances received but not yet stored, by series. A series is incoming while it has any.
 * This object is thread safe.
 */
public class IncomingSeriesTracker {

    /**
     * Key: series instance UID. Value: the SOP instance UIDs of that series not yet stored.
     */
    private final Map<String, Set<String>> mIncomingSops = new HashMap<String, Set<String>>();

    public synchronized void addNewSop(String studyInstanceUid, String seriesInstanceUid, String sopInstanceUid) {
        Set<String> sops = mIncomingSops.get(seriesInstanceUid);
        if (sops == null) {
            sops = new HashSet<String>();
            mIncomingSops.put(seriesInstanceUid, sops);
        }
        // A SOP added twice is kept once, so a single removal clears it.
        sops.add(sopInstanceUid);
    }

    /**
     * Forgets the stored SOPs; the series stops being incoming once none is left.
     */
    public synchronized void removeSopsForSeries(String seriesInstanceUid, Set<String> sopInstanceUids) {
        Set<String> sops = mIncomingSops.get(seriesInstanceUid);
        if (sops == null) {
            return;
        }
        sops.removeAll(sopInstanceUids);
        // Empty sets are removed so that containsKey in isSeriesIncoming means at least one SOP is
        // still pending.
        if (sops.isEmpty()) {
            mIncomingSops.remove(seriesInstanceUid);
        }
    }

    public synchronized boolean isSeriesIncoming(String seriesInstanceUid) {
        return mIncomingSops.containsKey(seriesInstanceUid);
    }
}
