package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.base.algo.alignment.AlignmentMatrix;

/**
 * This class represents a score matrix which consists of a weighted sum of two
 * matrices. The input to the class are the two input matrices and the weights.
 */

public class WeightedScoreMatrix implements AlignmentMatrix {
    private AlignmentMatrix first;
    private AlignmentMatrix second;
    private double firstWeight;
    private double secondWeight;

    /**
     * Instantiates a new score matrix combining first and second matrices weighted by the given
     * weight factors
     *
     * @param matrix1 the first matrix
     * @param weightBalance1 the weight applied to the first matrix
     * @param matrix2 the second matrix
     * @param weightBalance2 the weight applied to the second matrix
     */
    public WeightedScoreMatrix(AlignmentMatrix matrix1, double weightBalance1,
                               AlignmentMatrix matrix2, double weightBalance2) {
        first = matrix1;
        firstWeight = weightBalance1;
        second = matrix2;
        secondWeight = weightBalance2;
    }

    @Override
    public int getScore(int row, int col) {
        return (int)Math.round(first.getScore(row, col)*firstWeight + second.getScore(row, col)*secondWeight);
    }

    @Override
    public int getRowCount() {
        return first.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return first.getColumnCount();
    }

    @Override
    public Object createState(int[] values, boolean[][] mask) {
        return first.createState(values, mask);
    }

    @Override
    public void acquire(Object obj) {
        first.acquire(obj);
        second.acquire(obj);
    }

    @Override
    public void release(Object obj) {
        first.release(obj);
        second.release(obj);
    }
}
