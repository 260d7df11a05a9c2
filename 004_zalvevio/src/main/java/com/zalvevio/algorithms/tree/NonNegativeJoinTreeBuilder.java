/*
 * Neighbour-joining tree builder that scores pairs on raw distances and keeps both branch lengths
 * at or above zero.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.misc.DoubleDouble;

public final class NonNegativeJoinTreeBuilder extends DistanceTreeBuilder {

    @Override
    protected double pairDistance(Matrix dist, int n1, int n2) {
        return dist.getEntry(n1, n2);
    }

    @Override
    protected DoubleDouble branchLengths(Matrix dist, int p1, int p2, double l1) {
        // A negative raw length becomes 0. When the remainder is negative, its magnitude moves to
        // the left branch. For example, d=3 and l1=5 give left 5 and right -2, which becomes left
        // 7 and right 0.
        double left = Math.max(0d, l1);
        double right = dist.getEntry(p1, p2) - l1;
        if (right < 0) {
            left += Math.abs(right);
            right = 0d;
        }
        return DoubleDouble.with(left, right);
    }

    @Override
    protected double transform(double element) {
        return element;
    }

}
