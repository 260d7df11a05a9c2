package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;

/**
 * Default Implementation of a ReversibleRateModel intended for use
 * when studying nucleotide sequences.
 *
 * The model is
 * parameterized with a transition rate matrix for the system and with a time
 * parameter t, representing the amount of change. This implementation supports
 * EM-optimization of the rate matrix.
 */
public class ReversibleFourStateModel extends ReversibleRateModel
{



  /**
    * Constructs from given rate matrix. The rate matrix will be
    * further updated with EM optimization. The equilibrium frequencies
    * must be specified as the array freq, specifying the equilibrium
    * for each of the following bases in order:
    * <ol>
    * <li>Adenin (0)</li>
    * <li>Cytosin (1)</li>
    * <li>Guanin (2)</li>
    * <li>Thymin (3)</li>
    * </ol>
    * The freq array must sum up to 1, or expect errors.
    *
    * @param rateMatrix rate matrix to initialize
    */
  public ReversibleFourStateModel(Matrix rateMatrix, double[] freq) {
    // states stays at the row count of the rate matrix. freq is stored by reference.
    super(rateMatrix);

    this.equiFreq = freq;
  }

  /**
   * Updates nondiagonal entries of rate matrix, keeping diagonal entries sums
   * at negative of nondiagonal sums in the corresponding columns.
   * @param optCount ij'th entry corresponds the expected number of times state i
   *        occurred before or at time of state j
   * @param occurrences i'th entry corresponds to the expected number of occurrences of
   *        state i
   * @return the updated rate matrix
   */
  public Matrix getUpdatedRateMatrix(double[][] optCount, double[] occurrences)
  {
    // Each pair a,b shares one scale s = (n_ab + n_ba) / (o_a*pi_b + o_b*pi_a). Setting q_ab =
    // pi_b*s and q_ba = pi_a*s keeps pi_a*q_ab = pi_b*q_ba. For example, counts 2 and 2,
    // occurrences of 10 each and frequencies 0.25 give s = 4/5 = 0.8, so both rates are 0.2. A
    // zero denominator yields Infinity or NaN.
    double sum0 = (optCount[0][1] + optCount[1][0]) / (occurrences[0] * equiFreq[1] + 
                        occurrences[1] * equiFreq[0]);
    double sum1 = (optCount[0][3] + optCount[3][0]) / (occurrences[0] * equiFreq[3] +
                        occurrences[3] * equiFreq[0]);
    double sum2 = (optCount[1][2] + optCount[2][1]) / (occurrences[1] * equiFreq[2] +
                      occurrences[2] * equiFreq[1]);
    double sum3 = (optCount[1][3] + optCount[3][1]) / (occurrences[1] * equiFreq[3] +
                      occurrences[3] * equiFreq[1]);
    double sum4 = (optCount[2][3] + optCount[3][2]) / (occurrences[2] * equiFreq[3] +
                      occurrences[3] * equiFreq[2]);

    // Manually modify entries
    // needed by our optimization methods:
    for (int i=0; i<rateMatrix.numRows(); i++) {
      // Only pairs (0,1), (0,3), (1,2), (1,3) and (2,3) are rewritten; pair (0,2) keeps its
      // current rate.
      for (int j=i+1; j<rateMatrix.numRows(); j++) {
        if (i==0) {
           if (j==1) {
             rateMatrix.setEntry(i,j,equiFreq[j] * sum0);
             rateMatrix.setEntry(j,i,equiFreq[i] * sum0);
           }
           else if (j==3) {
             rateMatrix.setEntry(i,j,equiFreq[j] * sum1);
             rateMatrix.setEntry(j,i,equiFreq[i] * sum1);
           }
        }
        else if (i==1) {
           if (j==2) {
             rateMatrix.setEntry(i,j,equiFreq[j] * sum2);
             rateMatrix.setEntry(j,i,equiFreq[i] * sum2);
           }
           else if (j==3) {
             rateMatrix.setEntry(i,j,equiFreq[j] * sum3);
             rateMatrix.setEntry(j,i,equiFreq[i] * sum3);
           }
        }
        else if (i==2) {
           if (j==3) {
             rateMatrix.setEntry(i,j,equiFreq[j] * sum4);
             rateMatrix.setEntry(j,i,equiFreq[i] * sum4);
           }
        }
      }
    }
    // Finally set negative diagonal:
    for (int i=0; i<rateMatrix.numRows(); i++) {
      double acc = 0.0f;
      for (int j=0; j<rateMatrix.numColumns(); j++) {
        if (i!=j) {
          acc += rateMatrix.getEntry(i, j);
        }
      }
      // Rows sum to 0 afterwards. Call setTime with changed=true to use the new rates.
      rateMatrix.setEntry(i, i, -acc);
    }

    return rateMatrix;
  }
}
