package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;

import java.util.Arrays;

/**
 * Amino acid version of felsenstein, using Bishop and Friday's PAM<br>
 * <br>
 * Uses uniform equilibrium frequencies, like JC
 */
public class BishopFridayRatePropagator extends ReversibleRatePropagatorImpl {

    public BishopFridayRatePropagator(Matrix rate) {
        super(rate);
        // Twenty amino acids at equal frequency, 1/20 = 0.05 each, so alphaSize is 20.
        equiFreq = new double[20];
        Arrays.fill(equiFreq, 0.05);
        alphaSize = equiFreq.length;
    }

    @Override
    public Matrix getUpdatedRateMatrix(double[][] globalTransitionCounts, double[] globalWaitCounts) {
        // The counts are ignored; the rate matrix stays fixed.
        return rateMatrix;
    }
}
