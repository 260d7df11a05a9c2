package com.zalvevio.data.bioinformatics.stats;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of IndexedCountsBackedByFrequencyDistribution: its writeReplace fills these fields and its restoreState reads them back.
 */
public class IndexedCountsBackedByFrequencyDistributionValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public FrequencyDistribution frequencyDistribution;
    public long high;
    public long low;
}
