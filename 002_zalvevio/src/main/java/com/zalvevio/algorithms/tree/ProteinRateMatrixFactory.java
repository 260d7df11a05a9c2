package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;

public class ProteinRateMatrixFactory {

    /**
     * Creates the equal rates rate matrix for protein.
     * @return a 20x20 protein rate matrix
     */
    public static Matrix proteinRateMatrix() {
        // Off-diagonal entries are 1/19 and the diagonal is -1, so each row sums to 0: 19 × 1/19 -
        // 1 = 0.
        Matrix rateMatrix = new SimpleMatrix(20);
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 20; j++) {
                if (j != i) {
                    rateMatrix.setEntry(i, j, 1.0 / 19);
                } else {
                    rateMatrix.setEntry(i, j, -1.0);
                }
            }
        }
        return rateMatrix;
    }
}
