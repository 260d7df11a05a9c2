/*
 * Fills a matrix of double scores for every pair among numElements items of a ClcObject by calling
 * the subclass's calculateValue, then wraps it in a SimpleDoublePairwiseComparisonTable with the
 * running minimum and maximum. Symmetric calculators compute only the lower triangle, so index1 >=
 * index2 there.
 */
package com.zalvevio.api.progene.algorithms.pairwisecomparison;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.PairwiseComparisonTable;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.SimpleDoublePairwiseComparisonTable;

public abstract class DoublePairwiseComparisonCalculator extends
		AbstractPairwiseComparisonCalculator {

	protected DoublePairwiseComparisonCalculator(boolean symmetrical) {
		super(symmetrical);
	}

	public abstract double calculateValue(ClcObject object, int index1,
			int index2);

	private double[][] createTable(ClcObject object, int numElements) {
		// Symmetric tables only store the lower triangle, including the diagonal
		double[][] table = isSymmetric() ? new double[numElements][]
				: new double[numElements][numElements];

		for (int i = 0; i < table.length; i++) {
			// A stop request returns the partial table, and in symmetric tables the rows not yet
			// reached stay null.
			if (shouldStop())
				return table;
			// Progress is the fraction of rows started, so row 2 of 4 reports 0.5.
			setProgress(i / (double) table.length);
			if (isSymmetric())
				table[i] = new double[i + 1];
			for (int j = 0; j < table[i].length; j++) {
				table[i][j] = calculateValue(object, i, j);
				adjustMinMax(table[i][j]);
			}
		}
		return table;
	}

	public PairwiseComparisonTable createPairwiseComparisonTable(
			ClcObject object, int numElements, String title, String summary) {
		// Java evaluates arguments left to right, so createTable runs and updates the extremes
		// before getMinimumValue and getMaximumValue are read.
		PairwiseComparisonTable table = new SimpleDoublePairwiseComparisonTable(
				title, summary, numElements, isSymmetric(), createTable(object,
						numElements), getMinimumValue(), getMaximumValue());
		return table;
	}

}
