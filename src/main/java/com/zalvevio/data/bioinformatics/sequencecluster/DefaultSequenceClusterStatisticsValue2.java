package com.zalvevio.data.bioinformatics.sequencecluster;

import com.zalvevio.data.AbstractValue;
import java.util.Map;
import java.util.Set;

/**
 * Saved state of DefaultSequenceClusterStatistics: its writeReplace fills these fields and its restoreState reads them back.
 */
public class DefaultSequenceClusterStatisticsValue2 extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map<String, Set<Object>> blockAnnotationKeys;
    public Map<String, Set<String>> blockFeatureTypes;
    public Map<String, Integer> blockPairedEndCount;
}
