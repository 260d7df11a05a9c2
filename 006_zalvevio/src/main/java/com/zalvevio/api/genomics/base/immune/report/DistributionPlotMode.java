/*
 * Selects whether distribution plots show raw counts or frequencies; the caption becomes the
 * y-axis title.
 */
package com.zalvevio.api.genomics.base.immune.report;

public enum DistributionPlotMode {
    COUNT("Count"),
    FREQUENCY("Frequency");

    private final String caption;

    DistributionPlotMode(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }
}
