package com.syrobex.lib.dicomtools.metrics;

/**
 * Metrics of a PixelFile's reads; the readers here keep none.
 */
public interface PixelFileMetrics {
    /**
     * Metrics that keep nothing.
     */
    PixelFileMetrics NULL_METRICS = new PixelFileMetrics() {
    };
}
