/*
 * Exposes a single text string for a report item.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

public interface SampleReportText {
    public String getText();
}
