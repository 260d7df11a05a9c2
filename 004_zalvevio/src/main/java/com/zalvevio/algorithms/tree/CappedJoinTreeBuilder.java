/*
 * Neighbour-joining tree builder that caps distances at 4.0 when choosing which pair to join.
 * Branch lengths are computed from the uncapped matrix entries.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.misc.DoubleDouble;

public final class CappedJoinTreeBuilder extends DistanceTreeBuilder {

    @Override
    protected double pairDistance(Matrix dist, int n1, int n2) {
        // Capping applies to pair selection only. An entry of 6.0 scores as 4.0 here.
        return Math.min(4.0, dist.getEntry(n1, n2));
    }

    @Override
    protected DoubleDouble branchLengths(Matrix dist, int p1, int p2, double l1) {
        // Both lengths come straight from the entry with no clamping, so one of them can be
        // negative.
        return DoubleDouble.with(l1, dist.getEntry(p1, p2) - l1);
    }

    @Override
    protected double transform(double element) {
        return Math.min(4.0, element);
    }

}
