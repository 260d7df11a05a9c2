/*
 * Builds a table of integer pairwise values by calling the subclass's calculateValue for each pair
 * of sequence indices, reporting progress and tracking the range. It then wraps the array and its
 * bounds in a SimpleIntPairwiseComparisonTable. When symmetric, only the lower triangle including
 * the diagonal is stored.
 */
package com.zalvevio.api.progene.algorithms.pairwisecomparison;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.PairwiseComparisonTable;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.SimpleIntPairwiseComparisonTable;

public abstract class IntPairwiseComparisonCalculator extends AbstractPairwiseComparisonCalculator {

	protected IntPairwiseComparisonCalculator(boolean isSymmetric) {
		super(isSymmetric);
	}


	public abstract int calculateValue(ClcObject o, int x, int y);

	/**
	 * Row x holds x+1 entries when symmetric and nrSeq entries otherwise. With nrSeq zero the
	 * table is empty and both bounds stay infinite.
	 */
	private int[][] createTable(ClcObject o, int nrSeq) {
		int[][] val;
		if (isSymmetric()) {
			val = new int[nrSeq][];
		} else {
			val = new int[nrSeq][nrSeq];
		}
		for (int x = 0; x < val.length && !shouldStop(); x++) {
			setProgress((double)x/val.length);
			if (isSymmetric()) val[x] = new int[x+1];
			for (int y = 0; y < val[x].length; y++) {
				val[x][y] = calculateValue(o,x,y);
				// The int widens to a finite double, so every computed entry counts toward the
				// bounds.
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
		// The table is built before the bounds are read, because arguments are evaluated left to
		// right.
		return new SimpleIntPairwiseComparisonTable(name, description, nrSeq, isSymmetric(), createTable(o, nrSeq),
				getMinimumValue(), getMaximumValue());
	}



}
