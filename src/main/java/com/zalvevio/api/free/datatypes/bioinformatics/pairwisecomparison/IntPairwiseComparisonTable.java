package com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison;

/**
 * A pairwise comparison table of whole values.
 */
public interface IntPairwiseComparisonTable extends PairwiseComparisonTable {

	public int getValue(int row, int column);
}
