package com.zalvevio.data.bioinformatics.pairwisecomparison;

import com.zalvevio.data.AbstractValue;
import java.util.List;
import java.util.Map;

/**
 * Saved state of PairwiseComparison: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PairwiseComparisonValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map comparisons;
    public List sequences;
}
