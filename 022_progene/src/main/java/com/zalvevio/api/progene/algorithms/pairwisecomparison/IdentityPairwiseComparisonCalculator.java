/*
 * Fills a symmetric integer table with AlignmentTools.numIdentities for each pair of sequence
 * indices of an alignment, through the table builder of its parent.
 */
package com.zalvevio.api.progene.algorithms.pairwisecomparison;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;

public final class IdentityPairwiseComparisonCalculator extends IntPairwiseComparisonCalculator {

	public IdentityPairwiseComparisonCalculator() {
		super(true);
	}
	/**
	 * @see com.zalvevio.api.progene.algorithms.pairwisecomparison.IntPairwiseComparisonCalculator#calculateValue(com.zalvevio.api.free.datatypes.ClcObject, int, int)
	 */
	@Override
	public int calculateValue(ClcObject o, int x, int y) {
		// The diagonal pairs where x equals y are computed as well, and the object must be an
		// Alignment for the cast to succeed.
		return AlignmentTools.numIdentities((Alignment) o, x, y);
	}

}
