package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;

public class NucleotideRateMatrixFactory {

    /**
     * Builds a nucleotide rate matrix from substitution rates relative to the AG rate and the base probabilities.
     *
     * @param cT  CT rate
     * @param aT  AT rate
     * @param gT  GT rate
     * @param aC  AC rate
     * @param cG  CG rate
     * @param bP  base probabilities
     * @return a rate matrix
     */
    public static Matrix buildRateMatrix(double cT, double aT, double gT, double aC, double cG, double[] bP) {
        // Rows and columns are A=0, C=1, G=2, T=3. Entry (i,j) is the pair rate times bP[j]. The
        // AG rate is fixed at 1. bP must hold four probabilities.
        Matrix rateMatrix = new SimpleMatrix(4);
        for (int i = 0; i < rateMatrix.numRows(); i++) {
            // Only pairs with j > i are visited, and each sets both directions with the same pair
            // rate.
            for (int j = i + 1; j < rateMatrix.numRows(); j++) {
                if (i == 0) {
                    //From A
                    if (j == 1) {
                        //To C
                        rateMatrix.setEntry(i, j, aC * bP[j]);
                        rateMatrix.setEntry(j, i, aC * bP[i]);
                    } else if (j == 2) {
                        //To G
                        rateMatrix.setEntry(i, j, bP[j]);
                        rateMatrix.setEntry(j, i, bP[i]);
                    } else if (j == 3) {
                        //To T
                        rateMatrix.setEntry(i, j, aT * bP[j]);
                        rateMatrix.setEntry(j, i, aT * bP[i]);
                    }
                } else if (i == 1) {
                    //From C
                    if (j == 2) {
                        //To G
                        rateMatrix.setEntry(i, j, cG * bP[j]);
                        rateMatrix.setEntry(j, i, cG * bP[i]);
                    } else if (j == 3) {
                        //To T
                        rateMatrix.setEntry(i, j, cT * bP[j]);
                        rateMatrix.setEntry(j, i, cT * bP[i]);
                    }
                } else if (i == 2) {
                    //From G
                    if (j == 3) {
                        //To T
                        rateMatrix.setEntry(i, j, gT * bP[j]);
                        rateMatrix.setEntry(j, i, gT * bP[i]);
                    }
                }
            }
        }
        // The diagonal is set to minus the row's off-diagonal sum, so every row sums to 0.
        // Example: all rates 1 and bP all 0.25 give off-diagonals 0.25 and diagonals -0.75.
        // bP.length must be 4 to match the matrix.
        for (int i = 0; i < bP.length; i++) {
            double t = 0;
            for (int j = 0; j < bP.length; j++) {
                if (i != j) {
                    t += rateMatrix.getEntry(i, j);
                }
            }
            rateMatrix.setEntry(i, i, -t);
        }
        return rateMatrix;
    }
}
