package com.zalvevio.data.bioinformatics.pairwisecomparison;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.PairwiseComparisonTable;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;
import java.util.Map;

/**
 * Saved state of PairwiseComparison: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PairwiseComparisonValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public Map<String, PairwiseComparisonTable> comparisons;
    public List<ClcObject> sequences;
}
