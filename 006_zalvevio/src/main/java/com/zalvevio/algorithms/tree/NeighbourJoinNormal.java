/*
 * Neighbour joining that caps distances at 4 wherever they are read as branch lengths or values,
 * and splits a joined pair's distance into the given branch length plus the remainder.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.misc.DoubleDouble;

/**
 * Normal neighbour joining algorithm for standard corrections that usually have distances smaller than 4.
 * 
 */
public final class NeighbourJoinNormal extends NeighbourJoinCalculator {

	@Override
	protected double getBranchLengths(final Matrix dist, final int i, final int j) {
		return Math.min(4, dist.getEntry(i, j));
	}

	@Override
	protected DoubleDouble setBranchLengths(final Matrix dist, final int resultI, final int resultJ,
			final double branchLength) {
		final double bi = branchLength;
		// This reads the stored entry uncapped, and the remainder is not clamped; for example, a
		// distance of 0.5 and a branchLength of 0.7 give bj = -0.2.
		final double bj = dist.getEntry(resultI, resultJ) - branchLength;
		return DoubleDouble.with(bi, bj);
	}

	@Override
	protected double getValue(final double input) {
		return Math.min(4, input);
	}

}
