/*
 * Integer counterpart of the double calculator: it builds an int matrix by calling calculateValue
 * for each index pair of numElements items, tracks extremes through adjustMinMax, and hands both
 * to a SimpleIntPairwiseComparisonTable.
 */
package com.zalvevio.api.progene.algorithms.pairwisecomparison;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.PairwiseComparisonTable;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.SimpleIntPairwiseComparisonTable;

public abstract class IntPairwiseComparisonCalculator extends
		AbstractPairwiseComparisonCalculator {

	protected IntPairwiseComparisonCalculator(boolean symmetrical) {
		super(symmetrical);
	}

	public abstract int calculateValue(ClcObject object, int index1, int index2);

	private int[][] createTable(ClcObject object, int numElements) {
		// Symmetric tables only store the lower triangle, including the diagonal
		int[][] table = isSymmetric() ? new int[numElements][] : new int[numElements][numElements];

		for (int i = 0; i < table.length; i++) {
			// After a stop request, the returned table may be incomplete, and the min and max
			// cover only the cells computed so far.
			if (shouldStop())
				return table;
			setProgress(i / (double) table.length);
			// Row i of a symmetric table holds columns 0 to i, so with 3 elements the rows have
			// lengths 1, 2 and 3, and the diagonal is included.
			if (isSymmetric())
				table[i] = new int[i + 1];
			for (int j = 0; j < table[i].length; j++) {
				table[i][j] = calculateValue(object, i, j);
				adjustMinMax(table[i][j]);
			}
		}
		return table;
	}

	public PairwiseComparisonTable createPairwiseComparisonTable(
			ClcObject object, int numElements, String title, String summary) {
		PairwiseComparisonTable table = new SimpleIntPairwiseComparisonTable(
				title, summary, numElements, isSymmetric(), createTable(object,
						numElements), getMinimumValue(), getMaximumValue());
		return table;
	}
}
