package com.syrobex.lib.dicomtools;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class XRay3DAcquisitionTest {

    @Test
    public void filterAndFocalSpotListsAreSharedWithTheCaller() {
        Vector<String> filters = new Vector<>();
        Vector<Double> focalSpots = new Vector<>();
        XRay3DAcquisition acquisition = new XRay3DAcquisition(28.0, 100.0, 500, "W", filters, 45.0, focalSpots);
        filters.add("RH");
        focalSpots.add(0.3);
        assertEquals("RH", acquisition.getFilterMaterials().get(0));
        assertEquals(0.3, acquisition.getFocalSpots().get(0), 0.0);
    }
}
