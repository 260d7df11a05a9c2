package com.zalvevio.data.bioinformatics.sequences.region;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Region: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LeanRegionValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Interval[] intervals;
    public boolean ordered;
}
