package com.zalvevio.genomics.base.smallrnaanalysis.combine;

/**
 * Provides identification and sort order to a sample in a combined report
 */
public interface SampleIdentifier extends Comparable<SampleIdentifier> {

    /**
     * Gets the name to be used when displaying in a table or elsewhere in the report.
     */
    String getForDisplay();

}
