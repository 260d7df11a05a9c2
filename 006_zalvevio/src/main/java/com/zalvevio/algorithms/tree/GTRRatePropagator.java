/*
 * Re-estimates a four-state general time-reversible rate matrix from accumulated transition and
 * waiting counts, then writes the new rates into the inherited rateMatrix in place and returns
 * that same object. Each pair rate is the pair's total transitions in both directions, divided by
 * the frequency-weighted waiting time of its two states. Each off-diagonal entry is then a
 * frequency times its pair rate, and each diagonal is reset so that its row sums to zero.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;

/**
 * This object propagates the probabilities between two nodes in the tree.
 *
 * <p>The method uses the General Time-Reversible model where rate matrix is not
 * necessarily symmetric.
 *
 * <p>References: Tavaré 1986, "Some probabilistic and statistic problems in
 * the analysis of DNA sequences"
 */
public class GTRRatePropagator extends ReversibleRatePropagatorImpl {

    /**
     * Creates a new GTRRatePropagator and sets matrix as the internal rate
     * matrix
     *
     * @param matrix a usersupplied rate matrix
     */
    public GTRRatePropagator(Matrix matrix, double[] equiFreq) {
        super(matrix);
        // The array reference is stored as given, and every call to getUpdatedRateMatrix reads it,
        // so later changes to the caller's array change the results.
        this.equiFreq = equiFreq;
    }

    @Override
    public Matrix getUpdatedRateMatrix(double[][] globalTransitionCounts, double[] globalWaitCounts) {
        // Example: transitions 3 and 5 between states 0 and 1, waits 10 and 20, equiFreq[0]=0.3
        // and equiFreq[1]=0.2 give 8 / (10*0.2 + 20*0.3) = 8/8 = 1. If both wait counts of a pair
        // are zero, the denominator is zero.
        double alpha = (globalTransitionCounts[0][1] + globalTransitionCounts[1][0]) / (globalWaitCounts[0] * equiFreq[1] + globalWaitCounts[1] * equiFreq[0]);
        double beta = (globalTransitionCounts[0][3] + globalTransitionCounts[3][0]) / (globalWaitCounts[0] * equiFreq[3] + globalWaitCounts[3] * equiFreq[0]);
        double delta = (globalTransitionCounts[1][2] + globalTransitionCounts[2][1]) / (globalWaitCounts[1] * equiFreq[2] + globalWaitCounts[2] * equiFreq[1]);
        double gamma = (globalTransitionCounts[1][3] + globalTransitionCounts[3][1]) / (globalWaitCounts[1] * equiFreq[3] + globalWaitCounts[3] * equiFreq[1]);
        double epsilon = (globalTransitionCounts[2][3] + globalTransitionCounts[3][2]) / (globalWaitCounts[2] * equiFreq[3] + globalWaitCounts[3] * equiFreq[2]);

        // The pair {0,2} is never rewritten, so its two entries keep whatever values rateMatrix
        // already held.
        for (int i = 0; i < rateMatrix.numRows(); i++) {
            for (int j = i + 1; j < rateMatrix.numRows(); j++) {
                if (i == 0) {
                    if (j == 1) {
                        // The row state takes the other state's frequency, so with the example
                        // alpha of 1, entry (0,1) becomes 0.2 and entry (1,0) becomes 0.3.
                        rateMatrix.setEntry(i, j, equiFreq[j] * alpha);
                        rateMatrix.setEntry(j, i, equiFreq[i] * alpha);
                    } else if (j == 3) {
                        rateMatrix.setEntry(i, j, equiFreq[j] * beta);
                        rateMatrix.setEntry(j, i, equiFreq[i] * beta);
                    }
                } else if (i == 1) {
                    if (j == 2) {
                        rateMatrix.setEntry(i, j, equiFreq[j] * delta);
                        rateMatrix.setEntry(j, i, equiFreq[i] * delta);
                    } else if (j == 3) {
                        rateMatrix.setEntry(i, j, equiFreq[j] * gamma);
                        rateMatrix.setEntry(j, i, equiFreq[i] * gamma);
                    }
                } else if (i == 2) {
                    if (j == 3) {
                        rateMatrix.setEntry(i, j, equiFreq[j] * epsilon);
                        rateMatrix.setEntry(j, i, equiFreq[i] * epsilon);
                    }
                }
            }
        }

        // Diagonals are recomputed only after every off-diagonal entry is set; each one becomes
        // minus its row's off-diagonal sum.
        for (int i = 0; i < rateMatrix.numRows(); i++) {
            double rowSum = 0;
            for (int j = 0; j < rateMatrix.numColumns(); j++) {
                if (i != j) {
                    rowSum += rateMatrix.getEntry(i, j);
                }
            }
            rateMatrix.setEntry(i, i, -rowSum);
        }
        return rateMatrix;
    }
}
