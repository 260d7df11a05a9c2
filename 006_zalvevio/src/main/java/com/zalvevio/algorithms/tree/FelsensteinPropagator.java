package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;

/**
 * A rate propagator based on the Felsenstein substitution model (user
 * supplied equilibrium base frequencies, the rate matrix is never updated).
 */
public class FelsensteinPropagator extends ReversibleRatePropagatorImpl {

    /**
     * Creates a new FelsensteinPropagator, and sets matrix as the internal
     * rate matrix.
     */
    public FelsensteinPropagator(Matrix rate, double[] equiFreq) {
        super(rate);
        // The array is kept by reference, not copied, and alphaSize follows its length.
        this.equiFreq = equiFreq;
        alphaSize = equiFreq.length;
    }

    @Override
    public Matrix getUpdatedRateMatrix(double[][] globalTransitionCounts, double[] globalWaitCounts) {
        // The counts are ignored; the supplied rate matrix is returned unchanged.
        return rateMatrix;
    }
}
