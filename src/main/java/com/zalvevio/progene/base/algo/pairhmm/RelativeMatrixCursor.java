package com.zalvevio.progene.base.algo.pairhmm;

/**
 * Reads the values of a {@link RelativeMatrix} relative to a current cell, without log sums.
 */
public interface RelativeMatrixCursor {

    /**
     * Makes (x, y) the current cell.
     *
     * @return the natural logarithm of the scale of the cell, which relative values are multiplied by.
     */
    double setPosition(int x, int y);

    int getX();

    int getY();

    /**
     * @return the relative value of layer z of the current cell.
     */
    double getValue(int z);

    /**
     * @return the value of layer z of the neighbouring cell (x, y), relative to the current cell.
     */
    double getOffsetValue(int x, int y, int z);

    /**
     * Moves to the neighbouring cell (x, y).
     *
     * @return the factor between the scale of the new cell and that of the old one.
     */
    double moveTo(int x, int y);
}
