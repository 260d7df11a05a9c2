package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;

/**
 * Rate propagator for the Kimura model, with equal equilibrium frequencies.
 */
public class KimuraRatePropagator extends ReversibleRatePropagatorImpl {

    /**
     * Creates a new KimuraRatePropagator and sets matrix as the internal rate
     * matrix.
     */
    public KimuraRatePropagator(Matrix matrix) {
        super(matrix);
        // Four equal frequencies of 1/4 each, so alphaSize is 4. The rates come from the supplied
        // matrix.
        equiFreq = new double[]{0.25, 0.25, 0.25, 0.25};
        alphaSize = equiFreq.length;
    }
}
