package com.zalvevio.data.bioinformatics.stats;

import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of BiindexedCountsImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class BiindexedCountsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int low;
    public List<IndexedCounts> subcounts;
}
