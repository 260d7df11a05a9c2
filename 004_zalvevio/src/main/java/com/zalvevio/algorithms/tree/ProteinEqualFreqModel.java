package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;

import java.util.Arrays;

/**
 * Default implementation of a ReversibleRateModel intended for use
 * when studying protein sequences.  The model is
 * parameterized with a transition rate matrix for the system and with a time
 * parameter t, representing the amount of change. This implementation 
 * uses a fixed rate matrix and fixed equilibrium frequencies.
 */
public class ProteinEqualFreqModel extends ReversibleRateModel
{

  /**
   * Construct model with fixed rate matrix for the process
   * and equal frequencies. 
   * @param rateMatrix fixed rate matrix for the process
   */
  public ProteinEqualFreqModel(Matrix rateMatrix)
  {
    // Each of the 20 states gets 0.05, which sums to 1. states becomes 20 whatever the rate matrix
    // size, so the matrix must be 20 by 20.
    super(rateMatrix);

    equiFreq = new double[20];
    Arrays.fill(equiFreq, 0.05);

    states = equiFreq.length;

  }

  /**
   * Return the rate matrix without modification
   * @param optCount Expected counts for nondiagonal entries in rate matrix.
   * @param occurrences Counts for diagonal entries in rate matrix.
   * @return fixed rate matrix
   */
  public Matrix getUpdatedRateMatrix(double[][] optCount, double[] occurrences) {
    // EM counts are ignored; the same rate matrix object is returned unchanged.
    return rateMatrix;
  }
}
