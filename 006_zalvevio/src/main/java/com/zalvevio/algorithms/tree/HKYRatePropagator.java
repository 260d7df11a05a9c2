package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;

/**
 * Rate matrix representing the HKY (Hasegawa, Kishino and Yano) model
 */
public class HKYRatePropagator extends ReversibleRatePropagatorImpl {

    /**
     * Creates a new HKYRatePropagator object with the given rate matrix and
     * equilibrium frequencies
     */
    public HKYRatePropagator(Matrix rate, double[] equiFreq) {
        super(rate);
        this.equiFreq = equiFreq;
        // alphaSize follows the number of supplied frequencies; the array is kept by reference.
        alphaSize = equiFreq.length;
    }
}
