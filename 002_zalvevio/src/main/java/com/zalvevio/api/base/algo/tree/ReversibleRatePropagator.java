/*
 * Extends RatePropagator with setters for a rate matrix, a time, square-root factors and
 * equilibrium frequencies, and gives the probability matrix for a given time.
 */
package com.zalvevio.api.base.algo.tree;

import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.algo.alignment.emodel.rate.RatePropagator;
import com.zalvevio.api.base.math.matrix.Matrix;

public interface ReversibleRatePropagator extends RatePropagator {

  void setRateMatrix(Matrix rateMatrix);
  boolean setTime(double aTime, boolean calculate);
  double[][] getProbMatrix(double aTime);
  @Override
  void expMaxAdd(State t1, State t2, double node1Prob, double node2Prob);
  void setSqrtFactors(double [][][][] sqrtFactors);
  
  void setEquiFreq(double[] equiFreq);
  double[] getEquiFreq();
}
