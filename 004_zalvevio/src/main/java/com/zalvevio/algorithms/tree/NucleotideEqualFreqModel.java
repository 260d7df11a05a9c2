package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;

/**
 * Default implementation of a ReversibleRateModel intended for use
 * when studying nucleotide sequences.  The model is
 * parameterized with a transition rate matrix for the system and with a time
 * parameter t, representing the amount of change.
 * 
 * This implementation of an exponential model assumes that nucleotide
 * alphabetical frequencies are equal. The rate matrix is
 * not allowed to adjust during the course of iterations.
 * 
 */
public class NucleotideEqualFreqModel extends ReversibleRateModel
{



  /**
   * Constructs from given rate matrix.
   * 
   * Frequencies are equal (0.25 each).
   * @param rateMatrix Initial rate matrix
   */
  public NucleotideEqualFreqModel(Matrix rateMatrix)
  {
    // getUpdatedRateMatrix returns the rates unchanged, so EM steps only change the time.
    super(rateMatrix);

    // The 0.25f literals are exact in both float and double, so the frequencies sum to exactly 1
    // and D in setTime equals the rate matrix.
    equiFreq = new double[] {0.25f, 0.25f, 0.25f, 0.25f};
    states = equiFreq.length;

  }

  /**
   * Returns the rate matrix without modification.
   * @param optCount ij'th entry corresponds the expected number of times state i
   *        occurred before or at time of state j
   * @param occurrences i'th entry corresponds to the expected number of occurrences of
   *        state i
   * @return the unchanged rate matrix
   */
  public Matrix getUpdatedRateMatrix(double[][] optCount, double[] occurrences) {

    // In this case rate matrix should be left to its original values
    return rateMatrix;
  }
}
