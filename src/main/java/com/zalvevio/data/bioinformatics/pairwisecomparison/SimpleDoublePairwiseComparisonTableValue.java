package com.zalvevio.data.bioinformatics.pairwisecomparison;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SimpleDoublePairwiseComparisonTable: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SimpleDoublePairwiseComparisonTableValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public double[][] values;
}
