package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.data.AbstractValue;

import java.util.Map;

/**
 * Saved state of RnaSeqSampleStatistics without paired match counts.
 */
public class RnaSeqSampleStatisticsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map<String, Integer> blockClusterCounts;
    public Map<String, Long> blockMatchCounts;
}
