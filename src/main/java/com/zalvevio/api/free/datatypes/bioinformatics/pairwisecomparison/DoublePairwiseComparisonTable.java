package com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison;

/**
 * A pairwise comparison table of decimal values.
 */
public interface DoublePairwiseComparisonTable extends PairwiseComparisonTable {

	public double getValue(int row, int column);
}
