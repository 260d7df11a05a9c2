package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;

/**
 * Default implementation of a ReversibleRateModel.  The model is
 * parameterized with a transition rate matrix for the system and with a time
 * parameter t, representing the amount of change. This implementation 
 * supports EM-optimization of the rate matrix with arbitrary equilibrium
 * frequencies.
 */
public class ArbitraryFreqModel extends ReversibleRateModel
{

  /**
   * Construct model with rate matrix for the process
   * and given frequencies. 
   * @param rateMatrix rate matrix for the process
   * @param equiFreq equilibrium frequencies
   */
  public ArbitraryFreqModel(Matrix rateMatrix,double[] equiFreq)
  {
    // Uses the inherited getUpdatedRateMatrix, which reads and writes only states 0 to 3. equiFreq
    // is stored by reference and sets states.
    super(rateMatrix);
    this.equiFreq = equiFreq;
    states = equiFreq.length;
  }
}
