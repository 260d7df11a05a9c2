package com.zalvevio.data.bioinformatics.sequences.list;

import com.zalvevio.data.AbstractValue;
import java.util.Map;
import java.util.Set;

/**
 * Saved state of DefaultSequenceListStatistics: its writeReplace fills these fields and its restoreState reads them back.
 */
public class DefaultSequenceListStatisticsValue2 extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map<String, Set<Object>> blockAnnotationKeys;
    public Map<String, Set<String>> blockFeatureTypes;
    public Map<String, Integer> blockMaxSequenceLengths;
    public Map<String, Integer> blockMinSequenceLengths;
    public int version;
}
