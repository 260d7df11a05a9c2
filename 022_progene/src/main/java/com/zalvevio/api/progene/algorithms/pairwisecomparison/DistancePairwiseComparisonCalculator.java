/*
 * Fills a symmetric double table with Jukes-Cantor corrected distances between sequence pairs of
 * an alignment, computing one triangle through the table builder of its parent.
 */
package com.zalvevio.api.progene.algorithms.pairwisecomparison;

import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.JukesCantorMethods;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

public final class DistancePairwiseComparisonCalculator extends DoublePairwiseComparisonCalculator {

	public DistancePairwiseComparisonCalculator() {
		super(true);
	}
	/**
	 * @see com.zalvevio.api.progene.algorithms.pairwisecomparison.DoublePairwiseComparisonCalculator#calculateValue(com.zalvevio.api.free.datatypes.ClcObject, int, int)
	 */
	@Override
	public double calculateValue(ClcObject o, int x, int y) {
		// An infinite or NaN distance is still stored in the table, but the parent leaves it out
		// of the minimum and maximum.
		return JukesCantorMethods.getCorrectedDistance((Alignment) o, x, y);
	}




}
