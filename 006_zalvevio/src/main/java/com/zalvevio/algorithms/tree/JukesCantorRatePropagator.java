package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;

/**
 * <p>
 * Rate matrix representing the Jukes Cantor model, with equal equilibrium
 * frequencies of 1/4.</p>
 * <p>
 * This rate matrix never changes after creation.</p>
 */
public class JukesCantorRatePropagator extends ReversibleRatePropagatorImpl {

    /**
     * Creates a new JukesCantorRatePropagator object, and sets matrix as the
     * internal rate matrix.
     */
    public JukesCantorRatePropagator(Matrix rate) {
        super(rate);
        // Four equal frequencies of 1/4 each, so alphaSize is 4.
        equiFreq = new double[]{0.25, 0.25, 0.25, 0.25};
        alphaSize = equiFreq.length;
    }

    @Override
    public Matrix getUpdatedRateMatrix(double[][] globalTransitionCounts, double[] globalWaitCounts) {
        // The counts are ignored; the same fixed matrix instance is returned.
        return rateMatrix;
    }
}
