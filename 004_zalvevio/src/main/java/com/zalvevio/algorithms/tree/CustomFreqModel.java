package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;

/**
 * Default implementation of a ReversibleRateModel.  The model is
 * parameterized with a transition rate matrix for the system and with a time
 * parameter t, representing the amount of change. This implementation 
 * uses a fixed rate matrix and arbitrary equilibrium frequencies.
 */
public class CustomFreqModel extends ReversibleRateModel
{

  /**
   * Construct model with fixed rate matrix for the process
   * and given frequencies. 
   * @param rateMatrix fixed rate matrix for the process
   * @param equiFreq equilibrium frequencies
   */
  public CustomFreqModel(Matrix rateMatrix, double[] equiFreq)
  {
    // equiFreq is kept by reference and sets states, so the rate matrix must be the same size.
    super(rateMatrix);
    this.equiFreq = equiFreq;
    states = equiFreq.length;
  }

  /**
   * Return the rate matrix without modification
   * @param optCount Expected counts for nondiagonal entries in rate matrix.
   * @param occurrences Counts for diagonal entries in rate matrix.
   * @return fixed rate matrix
   */
  public Matrix getUpdatedRateMatrix(double[][] optCount, double[] occurrences)
  {
    // EM counts are ignored, so the rate matrix stays as constructed.
    return rateMatrix;
  }
}
