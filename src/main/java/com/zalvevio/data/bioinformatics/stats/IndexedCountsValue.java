package com.zalvevio.data.bioinformatics.stats;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of IndexedCountsBackedByArray: its writeReplace fills these fields and its restoreState reads them back.
 */
public class IndexedCountsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public long[] counts;
    public int low;
}
