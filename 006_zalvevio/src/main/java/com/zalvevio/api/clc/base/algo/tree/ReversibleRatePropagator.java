/*
 * Extends RatePropagator with setters for a rate matrix, a time, square-root factors and
 * equilibrium frequencies, a probability matrix for a given time, and an expectation maximization
 * accumulator over parent and child states.
 */
package com.zalvevio.api.clc.base.algo.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.clc.base.algo.alignment.emodel.rate.RatePropagator;

public interface ReversibleRatePropagator extends RatePropagator {

    void setRateMatrix(Matrix m);

    boolean setTime(double t, boolean force);

    double[][] getProbMatrix(double t);

    void expMaxAdd(State parent, State child, double p, double totalWeight);

    void setSqrtFactors(double[][][][] sqrtFactors);

    void setEquiFreq(double[] equiFreq);

    double[] getEquiFreq();

}
