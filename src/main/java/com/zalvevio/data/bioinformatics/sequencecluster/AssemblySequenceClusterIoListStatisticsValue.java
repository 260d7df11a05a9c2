package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.data.AbstractValue;
import java.util.Map;

/**
 * Saved state of AssemblySequenceClusterIoListStatistics: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AssemblySequenceClusterIoListStatisticsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map<String, Long> blockMatchCounts;
    public Map<String, Long> blockPairedEndCounts;
}
