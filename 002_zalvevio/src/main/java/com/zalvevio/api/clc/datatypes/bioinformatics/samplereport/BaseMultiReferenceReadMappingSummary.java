/*
 * Extends the base read-mapping summary with a map from container IDs to names and with frequency
 * distributions of reference and consensus lengths.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.math.FrequencyDistribution;

import java.util.Map;

public interface BaseMultiReferenceReadMappingSummary extends BaseReadMappingSummary {
    Map<String, String> getContainerIdToNameMap();

    FrequencyDistribution getReferenceLengths();

    FrequencyDistribution getConsensusLengths();
}
