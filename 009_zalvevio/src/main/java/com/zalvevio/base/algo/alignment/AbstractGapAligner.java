/*
 * Fills and traces back a single-layer dynamic-programming grid for pairwise alignment. Each cell
 * takes the best of three steps: a diagonal step scored by the matrix plus the state-0 term, and
 * two gap steps scored by states 1 and 2. Subclasses supply these terms through getGapScore, while
 * the inherited engine supplies the buffers, the flags saying which neighbours exist, and the
 * matrix. tracePrevious recomputes the same three candidates that fillDiagonalCell compares, so
 * those formulas must stay in step.
 */
package com.zalvevio.base.algo.alignment;

public abstract class AbstractGapAligner extends AlignmentEngine {

    public AbstractGapAligner(AlignmentMatrix m) {
        super(m);
    }

    // state 0 is the diagonal step, states 1 and 2 are the two gap steps
    protected abstract int getGapScore(int row, int column, int state);

    @Override
    protected void fillLeftCell(int row, int column, int[][] vector0, int[][] vector1, int j0, boolean haveDiagonal, boolean haveLeft, boolean haveRight) {
        // Starts a quarter of the way to the int minimum, so a cell with no neighbour flag set
        // keeps a very low value, and later sums of that value with negative scores cannot wrap
        // around.
        int h = Integer.MIN_VALUE / 4;
        if (haveDiagonal) {
            // Example with a gap score of -3: diagonal 5 + 0 + matrix 2 = 7, right 6 - 3 = 3, left
            // 4 - 3 = 1, so h becomes 7.
            if (vector0[0][row - j0] + getGapScore(row - 1, column - 1, 0) + matrix.score(row - 1, column - 1) > h)
                h = vector0[0][row - j0] + getGapScore(row - 1, column - 1, 0) + matrix.score(row - 1, column - 1);
        }
        if (haveRight) {
            if (vector1[0][row - 1 - j0] + getGapScore(row - 1, column, 1) > h)
                h = vector1[0][row - 1 - j0] + getGapScore(row - 1, column, 1);
        }
        if (haveLeft) {
            if (vector0[0][row - j0] + getGapScore(row, column - 1, 2) > h)
                h = vector0[0][row - j0] + getGapScore(row, column - 1, 2);
        }
        vector1[row-j0][0] = h;
    }

    @Override
    protected void fillDiagonalCell(int row, int column, int[][] vector0, int[][] vector1, int j0, boolean haveDiagonal, boolean haveLeft, boolean haveRight) {
        int h = Integer.MIN_VALUE / 4;
        if (haveDiagonal) {
            if (vector0[0][row + 1 - j0] + matrix.score(row, column) + getGapScore(row, column, 0) > h)
                h = vector0[0][row + 1 - j0] + matrix.score(row, column) + getGapScore(row, column, 0);
        }
        if (haveRight) {
            if (vector1[0][row + 1 - j0] + getGapScore(row, column, 1) > h)
                h = vector1[0][row + 1 - j0] + getGapScore(row, column, 1);
        }
        if (haveLeft) {
            if (vector0[0][row - j0] + getGapScore(row, column, 2) > h)
                h = vector0[0][row - j0] + getGapScore(row, column, 2);
        }
        vector1[row-j0][0] = h;
    }

    @Override
    protected Cell2 tracePrevious(Cell2 cell, int[][] lastColumn, int[][] rowBuffer, int starti, boolean haveDiagonal, boolean haveLeft, boolean haveRight) {
        // Checks candidates in the order diagonal, right, left and returns the first that
        // reproduces the stored cell value, so ties go to the diagonal step. The returned cell is
        // one step higher in row, column or both, and null means no candidate matched.
        int cs;
        if (haveDiagonal) {
            cs = lastColumn[0][cell.row + 1 - starti] + matrix.score(cell.row, cell.col) + getGapScore(cell.row, cell.col, 0);
            if (cs == rowBuffer[0][cell.row - starti]) return new Cell2(cell.row + 1, cell.col + 1, 0);
        }
        if (haveRight) {
            cs = rowBuffer[0][cell.row + 1 - starti] + getGapScore(cell.row, cell.col, 1);
            if (cs == rowBuffer[0][cell.row - starti]) return new Cell2(cell.row + 1, cell.col, 0);
        }
        if (haveLeft) {
            cs = lastColumn[0][cell.row - starti] + getGapScore(cell.row, cell.col, 2);
            if (cs == rowBuffer[0][cell.row - starti]) return new Cell2(cell.row, cell.col + 1, 0);
        }
        return null;
    }

    @Override
    public int getStateCount() {
        // One score layer per cell, matching the single index 0 used in every buffer access above.
        return 1;
    }

}
