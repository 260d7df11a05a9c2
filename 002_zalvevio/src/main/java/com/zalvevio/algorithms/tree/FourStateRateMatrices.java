package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;

/**
 *
 * Available rate matrices for calculating the likelihood of a phylogenetic tree
 * using 4 states equivalently to DNA
 *
 */
public class FourStateRateMatrices {

    /**
     *
     * @param transitionTransversionRatio a double expressing the ratio between
     * transitions and transversions
     * @param freqs the equilibrium frequencies of the bases in the
     * sequence/alignment
     * @return rateMatrix
     */
    public static Matrix buildRateMatrix(final double transitionTransversionRatio, final double[] freqs) {
        Matrix rateMatrix = new SimpleMatrix(4);

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // States 0↔2 and 1↔3 are the transition pairs and get ratio * freqs[j]. All other
                // off-diagonal pairs are transversions with freqs[j].
                if (j != i && ((j - i == 2) && (j == 2 || j == 3) || (i - j == 2) && (j == 0 || j == 1))) {
                    rateMatrix.setEntry(i, j, transitionTransversionRatio * freqs[j]);
                } else if (j != i) {
                    //transversion
                    rateMatrix.setEntry(i, j, freqs[j]);
                }
            }
        }
        // freqs must hold exactly 4 values: fewer fail above, and more would index past the 4x4
        // matrix. Example: all freqs 0.25 and ratio 2 give row 0 as {-1.0, 0.25, 0.5, 0.25}.
        for (int i = 0; i < freqs.length; i++) {
            double rowSum = 0;
            for (int j = 0; j < freqs.length; j++) {
                if (i != j) {//non-diagonal
                    rowSum += rateMatrix.getEntry(i, j);
                }
            }
            //Diagonal elements = -sum all other elements (rows have to sum to 0)
            rateMatrix.setEntry(i, i, -rowSum);
        }
        return rateMatrix;
    }
}
