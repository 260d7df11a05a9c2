/*
 * Builds a 4x4 substitution rate matrix from a factor k and four frequencies fr. Off-diagonal
 * entry (i,j) is fr[j], multiplied by k when i and j differ by exactly 2. Each diagonal entry is
 * the negated sum of its row's off-diagonal entries, so every row sums to zero.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;

public class RateMatrixFactory {


    public static Matrix buildRateMatrix(final double k, final double[] fr) {
        Matrix rateMatrix = new SimpleMatrix(4);
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                // The condition matches only the pairs (0,2), (1,3), (2,0) and (3,1).
                if ((j != i)
                        && (((((j - i) == 2) && ((j == 2) || (j == 3)))) || (((i - j) == 2) && ((j == 0) || (j == 1))))) {
                    rateMatrix.setEntry(i, j, k * fr[j]);
                } else if (j != i) {
                    rateMatrix.setEntry(i, j, fr[j]);
                }
            }
        }
        // With k=2 and all fr equal to 0.25, row 0 is 0.25, 0.5 and 0.25 off the diagonal, giving
        // a diagonal of -1.
        for (int i = 0; i < fr.length; ++i) {
            double entry = 0;
            for (int j = 0; j < fr.length; ++j) {
                if (i != j) {
                    entry += rateMatrix.getEntry(i, j);
                }
            }
            rateMatrix.setEntry(i, i, -entry);
        }
        return rateMatrix;
    }
}
