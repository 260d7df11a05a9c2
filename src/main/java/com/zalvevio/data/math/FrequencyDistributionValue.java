package com.zalvevio.data.math;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of FrequencyDistribution: its writeReplace fills these fields and its restoreState reads them back.
 */
public class FrequencyDistributionValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public long[] counts;
}
