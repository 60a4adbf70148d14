/*
 * Checks Monitor's pipe-separated config string. A seven-field string survives parse and
 * toConfigString unchanged, and a monitor with another id, name and last value still counts as
 * logically the same. A missing field or a non-numeric width makes parsing give null.
 */
package com.syrobex.viewer.dicomstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MonitorTest {

    @Test
    public void configStringRoundTripsAndBadOnesGiveNull() {
        Monitor monitor = Monitor.parseMonitorConfig("a|Monitor 1|0|0|1920|1080|0.25");
        assertEquals("a|Monitor 1|0|0|1920|1080|0.25", monitor.toConfigString());
        assertTrue(monitor.isLogicallyTheSame(new Monitor("b", "other", 0, 0, 1920, 1080, 0.0)));
        assertNull(Monitor.parseMonitorConfig("a|Monitor 1|0|0|1920|1080"));
        assertNull(Monitor.parseMonitorConfig("a|Monitor 1|0|0|wide|1080|0.25"));
    }
}
