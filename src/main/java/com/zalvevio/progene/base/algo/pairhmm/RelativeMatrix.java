package com.zalvevio.progene.base.algo.pairhmm;

/**
 * A width x height x depth matrix of dynamic programming values stored relative to their
 * neighbours, so long sequences do not run out of floating point range. Cells are filled one at a
 * time, in the order the direction gives, from values of cells filled before.
 */
public interface RelativeMatrix {

    /**
     * The order cells are filled in: LOW_HIGH starts at (0, 0), HIGH_LOW at the last cell.
     */
    enum RelativeDirection {
        LOW_HIGH,
        HIGH_LOW
    }

    /**
     * Sets the value of layer z of the start cell.
     */
    void setStartValue(int z, double d);

    /**
     * Prepares for calculating the values of the cell at (x, y).
     */
    void startCalculation(int x, int y);

    /**
     * Adds factor times the value of layer srcZ of the already filled cell (x, y) to layer dstZ
     * of the cell being calculated.
     */
    void addRelativeValue(int x, int y, int srcZ, int dstZ, double factor);

    /**
     * Stores the values of the cell being calculated.
     */
    void finishCalculation();

    /**
     * @return the natural logarithm of the value of layer z of cell (x, y).
     */
    double getLogValue(int x, int y, int z);

    /**
     * @return a new cursor for reading values relative to a current cell.
     */
    RelativeMatrixCursor createCursor();
}
