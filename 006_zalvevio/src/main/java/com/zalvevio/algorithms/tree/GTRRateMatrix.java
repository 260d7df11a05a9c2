package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;

/**
 * A 4x4 substitution matrix to be used for propagating the likelihood values.
 * <br>
 * Uses the General Time-Reversible model, where the rate matrix is not
 * necessarily symmetric.<br>
 * <p>
 * References:<br>
 * Tavaré 1986, "Some probabilistic and statistic problems in the analysis of
 * DNA sequences"
 * </p>
 */
public class GTRRateMatrix {

    /**
     * Creates the generalized time-reversible rate matrix based on the
     * specified mutation rates and equilibrium frequencies.
     * <p>
     * The off-diagonal entry (i,j) is equiFreq[j] times the rate of the pair
     * {i,j}; the pair {0,2} has rate 1. The diagonal entries are picked such
     * that rows sum up to 0.
     * </p>
     *
     * @param rate13   rate of the pair {1,3}
     * @param rate03   rate of the pair {0,3}
     * @param rate23   rate of the pair {2,3}
     * @param rate01   rate of the pair {0,1}
     * @param rate12   rate of the pair {1,2}
     * @param equiFreq user supplied base frequencies
     */
    public static Matrix getRateMatrix(double rate13, double rate03, double rate23, double rate01, double rate12, double[] equiFreq) {
        // Each pair {i,j} is set in both directions as Q(i,j) = pi(j)*r and Q(j,i) = pi(i)*r. Then
        // pi(i)*Q(i,j) = pi(j)*Q(j,i), which makes the model reversible. Example: pi = {0.1, 0.2,
        // 0.3, 0.4} and rate01 = 2 give Q(0,1) = 0.4 and Q(1,0) = 0.2, and 0.1*0.4 = 0.2*0.2.
        Matrix rateMatrix = new SimpleMatrix(4);
        for (int i = 0; i < rateMatrix.numRows(); i++) {
            for (int j = i + 1; j < rateMatrix.numRows(); j++) {
                if (i == 0) {
                    if (j == 1) {
                        rateMatrix.setEntry(i, j, equiFreq[j] * rate01);
                        rateMatrix.setEntry(j, i, equiFreq[i] * rate01);
                    } else if (j == 2) {
                        // Pair {0,2} has the fixed rate 1, the reference the other rates are
                        // relative to.
                        rateMatrix.setEntry(i, j, equiFreq[j]);
                        rateMatrix.setEntry(j, i, equiFreq[i]);
                    } else if (j == 3) {
                        rateMatrix.setEntry(i, j, equiFreq[j] * rate03);
                        rateMatrix.setEntry(j, i, equiFreq[i] * rate03);
                    }
                } else if (i == 1) {
                    if (j == 2) {
                        rateMatrix.setEntry(i, j, equiFreq[j] * rate12);
                        rateMatrix.setEntry(j, i, equiFreq[i] * rate12);
                    } else if (j == 3) {
                        rateMatrix.setEntry(i, j, equiFreq[j] * rate13);
                        rateMatrix.setEntry(j, i, equiFreq[i] * rate13);
                    }
                } else if (i == 2) {
                    if (j == 3) {
                        rateMatrix.setEntry(i, j, equiFreq[j] * rate23);
                        rateMatrix.setEntry(j, i, equiFreq[i] * rate23);
                    }
                }
            }
        }
        // Runs only after every off-diagonal entry is set. equiFreq must hold exactly four values
        // to match the 4x4 matrix.
        for (int i = 0; i < equiFreq.length; i++) {
            double rowSum = 0;
            for (int j = 0; j < equiFreq.length; j++) {
                if (i != j) {
                    rowSum += rateMatrix.getEntry(i, j);
                }
            }
            rateMatrix.setEntry(i, i, -rowSum);
        }
        return rateMatrix;
    }
}
