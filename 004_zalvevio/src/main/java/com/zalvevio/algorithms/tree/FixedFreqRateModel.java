package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;

/**
 * Default implementation of a ReversibleRateModel.  The model is
 * parameterized with a transition rate matrix for the system and with a time
 * parameter t, representing the amount of change. This implementation 
 * does NOT update the rate matrix, using a fixed rate 
 * matrix and fixed frequencies.
 */
public class FixedFreqRateModel extends ReversibleRateModel
{

  /**
   * Construct model with fixed rate matrix for the process
   * and frequencies.  
   * @param rateMatrix fixed rate matrix for the process
   * @param equiFreq equilibrium frequencies
   */
  public FixedFreqRateModel(Matrix rateMatrix, double[] equiFreq)
  {
    super(rateMatrix);
    // equiFreq is kept by reference and sets states; the rate matrix must be the same size.
    this.equiFreq = equiFreq;
    states = equiFreq.length;
  }

  /**
   * Return the rate matrix without modification.
   * @param optCount Expected counts for nondiagonal entries in rate matrix.
   * @param occurrences Counts for diagonal entries in rate matrix.
   * @return fixed rate matrix
   */
  public Matrix getUpdatedRateMatrix(double[][] optCount, double[] occurrences)
  {
    // EM counts are ignored; the same rate matrix object is returned unchanged.
    return rateMatrix;
  }
}
