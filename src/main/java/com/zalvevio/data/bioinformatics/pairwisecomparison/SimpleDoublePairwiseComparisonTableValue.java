package com.zalvevio.data.bioinformatics.pairwisecomparison;

/**
 * Saved state of SimpleDoublePairwiseComparisonTable: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SimpleDoublePairwiseComparisonTableValue extends AbstractPairwiseComparisonTableValue {

    private static final long serialVersionUID = 1L;

    public double[][] values;
}
