package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.data.AbstractValue;

import java.util.Map;

/**
 * Saved state of RnaSeqSampleStatistics: its writeReplace fills these fields and its restoreState reads them back.
 */
public class RnaSeqSampleStatisticsValue2 extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map<String, Integer> blockClusterCounts;
    public Map<String, Long> blockMatchCounts;
    public Map<String, Long> blockPairedMatchCounts;
}
