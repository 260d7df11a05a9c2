/*
 * Fills a symmetric double table with percent identity for each pair of sequences: identities
 * divided by overlapping positions, scaled to a percentage, taken from one
 * AlignmentTools.getComparisons call.
 */
package com.zalvevio.api.progene.algorithms.pairwisecomparison;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;

public final class SimilarityPairwiseComparisonCalculator extends DoublePairwiseComparisonCalculator {

	public SimilarityPairwiseComparisonCalculator() {
		super(true);
	}
	/**
	 * @see com.zalvevio.api.progene.algorithms.pairwisecomparison.DoublePairwiseComparisonCalculator#calculateValue(com.zalvevio.api.free.datatypes.ClcObject, int, int)
	 */
	@Override
	public double calculateValue(ClcObject o, int x, int y) {
		AlignmentTools.ComparisonResults comp = AlignmentTools.getComparisons((Alignment) o, x, y);
		int ident = comp.getIdentities();
		int overlaps = comp.getOverlaps();
		// With no overlapping positions the value is NaN instead of a division by zero, and
		// adjustMinMax skips NaN, so such pairs leave the bounds unchanged.
		if (overlaps == 0) {
			return Double.NaN;
		}
		// Multiplying by 100.0 first makes the division floating-point, so 45 identities over 60
		// overlaps gives 4500.0 / 60 = 75.0.
		return ident * 100.0 / overlaps;
	}

}
