package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;

/**
 * Default implementation of a ReversibleRateModel
 * suitable when studying DNA/RNA
 * alphabets. This model assumes equal alphabetical frequencies.
 * 
 * For
 * the general case, the implementation ReversibleFourStateModel 
 * should be used and for arbitrary sets of characters, the implementation
 * ArbitraryFreqModel should be used.
 * The model is
 * parameterized with a transition rate matrix for the system and with a time
 * parameter t, representing the amount of change. This implementation supports
 * EM-optimization of the rate matrix.
 *
 */
public class NucleotideUniformModel extends ReversibleRateModel {

  /**
   * Constructs from given rate matrix. The rate matrix will be
   * further updated with EM optimization. This variant of a ReversibleRateModel
   * assumes equal alphabetical frequencies.
   *
   * @param rateMatrix rate matrix to initialize.
   */

  public NucleotideUniformModel(Matrix rateMatrix) {
    super(rateMatrix);

    // Equal frequencies make D equal the rate matrix. EM uses the inherited getUpdatedRateMatrix,
    // which sets (0,2), (1,3), (2,0) and (3,1) to 0.25 times one shared rate.
    equiFreq = new double[] {0.25f, 0.25f, 0.25f, 0.25f};
    states = equiFreq.length;

  }
}
