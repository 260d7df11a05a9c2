/*
 * Builds a table of double pairwise values by calling the subclass's calculateValue for each pair
 * of sequence indices, reporting progress and tracking the value range as it goes. It then wraps
 * the array and its bounds in a SimpleDoublePairwiseComparisonTable. When symmetric, only the
 * lower triangle including the diagonal is stored.
 */
package com.zalvevio.api.progene.algorithms.pairwisecomparison;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.PairwiseComparisonTable;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.SimpleDoublePairwiseComparisonTable;

public abstract class DoublePairwiseComparisonCalculator extends AbstractPairwiseComparisonCalculator {

	protected DoublePairwiseComparisonCalculator(boolean isSymmetric) {
		super(isSymmetric);
	}

	public abstract double calculateValue(ClcObject o, int x, int y);

	/**
	 * Returns a jagged lower-triangular array when symmetric, for example rows of length 1, 2 and
	 * 3 for three sequences, which takes six calls instead of nine, and a full square otherwise.
	 * If shouldStop turns true, the remaining rows are not filled: they stay null when symmetric
	 * and hold zeros otherwise.
	 */
	private double[][] createTable(ClcObject o, int nrSeq) {
		double[][] val;
		if (isSymmetric()) {
			val = new double[nrSeq][];
		} else {
			val = new double[nrSeq][nrSeq];
		}
		for (int x = 0; x < val.length && !shouldStop(); x++) {
			// Progress is the fraction of rows started, so with four sequences it reports 0, 0.25,
			// 0.5 and 0.75.
			setProgress((double)x/val.length);
			if (isSymmetric()) val[x] = new double[x+1];
			for (int y = 0; y < val[x].length; y++) {
				val[x][y] = calculateValue(o,x,y);
				adjustMinMax(val[x][y]);
			}

		}
		return val;
	}

	/**
	 * @see com.zalvevio.api.progene.algorithms.pairwisecomparison.PairwiseComparisonCalculator#createPairwiseComparisonTable(com.zalvevio.api.free.datatypes.ClcObject, int, java.lang.String, java.lang.String)
	 */
	@Override
	public PairwiseComparisonTable createPairwiseComparisonTable(ClcObject o, int nrSeq, String name,
			String description) {
		// Java evaluates arguments left to right, so createTable runs before the bounds are read
		// and the minimum and maximum already cover every computed value.
		return new SimpleDoublePairwiseComparisonTable(name, description, nrSeq, isSymmetric(), createTable(o, nrSeq),
				getMinimumValue(), getMaximumValue());
	}



}
