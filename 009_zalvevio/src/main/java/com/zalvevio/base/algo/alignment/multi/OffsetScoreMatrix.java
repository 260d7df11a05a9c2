package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.base.algo.alignment.AlignmentMatrix;

/**
 * This class represents a score matrix which in effect is superimposed upon some
 * portion of a larger score matrix.
 */

public class OffsetScoreMatrix implements AlignmentMatrix {
    private AlignmentMatrix matrix;
    private int rowStart;
    private int rowEnd;
    private int colStart;
    private int colEnd;


    /**
     * Instantiates a new score matrix representing a part of the given large  matrix.
     * Retrieving values from this matrix will be done as it it contained a matrix of the specified
     * sub-size and position.
     *
     * @param matrix1 the larger matrix used to retrieve values
     * @param startRow1 row index within to which row 0 will be projected
     * @param endRow1 row index within to which the last row will be projected.
     * @param startCol1 column index within to which column 0 will be projected
     * @param endCol1 column index within to which the last column will be projected.
     */
    public OffsetScoreMatrix(AlignmentMatrix matrix1,
     int startRow1, int endRow1, int startCol1, int endCol1) {
        matrix = matrix1;
        rowStart = startRow1;
        rowEnd = endRow1;
        colStart = startCol1;
        colEnd = endCol1;
    }

    @Override
    public int getScore(int row, int col) {
        return matrix.getScore(row - rowStart, col - colStart);
    }

    @Override
    public int getRowCount() {
        return rowEnd - rowStart;
    }

    @Override
    public int getColumnCount() {
        return colEnd - colStart;
    }

    @Override
    public Object createState(int[] values, boolean[][] mask) {
        return null;
    }

    @Override
    public void acquire(Object obj) {
        matrix.acquire(obj);
    }

    @Override
    public void release(Object obj) {
        matrix.release(obj);
    }
}
