package com.zalvevio.data.bioinformatics.pairwisecomparison;

/**
 * Saved state of SimpleIntPairwiseComparisonTable: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SimpleIntPairwiseComparisonTableValue extends AbstractPairwiseComparisonTableValue {

    private static final long serialVersionUID = 1L;

    public int[][] values;
}
