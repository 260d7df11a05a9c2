package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.misc.DoubleDouble;

/**
 * Neighbour joining algorithm for distance corrections that satisfy that local triangularity does not imply global triangularity.
 * If the sum of two branch lengths exceeds the distance between the nodes, one of them is set to 0 and the other set to the distance between the nodes.
 * 
 */
public final class NeighbourJoinNonNegative extends NeighbourJoinCalculator {

	@Override
	protected double getBranchLengths(final Matrix dist, final int i, final int j) {
		// Distances are used as they are, with no cap, unlike NeighbourJoinNormal, which limits
		// them to 4.
		return dist.getEntry(i, j);
	}

	@Override
	protected DoubleDouble setBranchLengths(final Matrix dist, final int resultI, final int resultJ,
			final double branchLength) {
		// A negative incoming length is clamped to 0 for bi. bj is still computed from the
		// unclamped value: distance 3 with branchLength -1 gives bi 0 and bj 4.
		double bi = Math.max(0, branchLength);
		double bj = dist.getEntry(resultI, resultJ) - branchLength;
		// A negative bj is moved onto bi, so neither returned length is ever below 0.
		if (bj < 0) {
			bi += Math.abs(bj);
			bj = 0;
		}
		return DoubleDouble.with(bi, bj);
	}

	@Override
	protected double getValue(final double input) {
		return input;
	}

}
