package com.syrobex.lib.dicomtools.metrics;

/**
 * Collects how many pixel data bytes a PixelFile read and how long that took.
 */
public interface PixelFileMetrics {
    /**
     * Metrics that keep nothing.
     */
    PixelFileMetrics NULL_METRICS = new PixelFileMetrics() {
        @Override
        public void addRead(long bytes, long elapsedNanos) {
        }
    };

    void addRead(long bytes, long elapsedNanos);
}
