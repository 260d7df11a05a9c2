package com.zalvevio.data.bioinformatics.sequencecluster.table;

import com.zalvevio.data.AbstractValue;
import java.util.Map;

/**
 * Saved state of MultiContigStatistics: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MultiContigStatisticsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map<String, Integer> blockConsensusCounts;
    public Map<String, int[]> blockMainSequenceLengths;
    public Map<String, Long> blockMatchCounts;
    public Map<String, Long> blockPairedEndCounts;
}
