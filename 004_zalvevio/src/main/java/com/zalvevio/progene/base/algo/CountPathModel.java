/*
 * Fills a dynamic-programming grid with plain, unscaled path weights, one value per state per cell
 * in a depth by rows by columns array. setScore seeds the start corner, (0, 0) for LOW_HIGH and
 * otherwise the bottom-right corner. Then, for each cell, setDirection selects and zeroes it and
 * setTransition adds weight times each predecessor value. getScore reports natural logs.
 */
package com.zalvevio.progene.base.algo;

public class CountPathModel implements DynamicProgrammingTable {

    private double[][][] counts;
    private int columns, rows, depth;
    private int curCol, curRow;
    private Ordering layout;

    public CountPathModel(int columns, int rows, int depth, Ordering layout) {
        this.columns = columns;
        this.rows = rows;
        this.depth = depth;
        this.layout = layout;
        this.counts = new double[depth][rows][columns];
    }

    @Override
    public void setScore(int state, double score) {
        if (this.layout == Ordering.LOW_HIGH) counts[state][0][0] = score;
        else counts[state][this.rows - 1][this.columns - 1] = score;
    }

    @Override
    public void setDirection(int col, int row) {
        this.curCol = col;
        this.curRow = row;
        // Calling this on the seeded corner would erase the values written by setScore.
        for (int i = 0; i < depth; i++) counts[i][this.curRow][this.curCol] = 0;
    }

    @Override
    public void setTransition(int fromCol, int fromRow, int fromState, int toState, double weight) {
        this.counts[toState][this.curRow][this.curCol] += weight * this.counts[fromState][fromRow][fromCol];
    }

    @Override
    public void reset() {
    }

    @Override
    public double getScore(int col, int row, int state) {
        // A count of 1.0 gives 0.0, and an unreached cell with count 0 gives negative infinity.
        return Math.log(counts[state][row][col]);
    }

    /**
     * Moving the cursor returns 0 or 1.0 because raw counts need no rescaling. Its row field
     * indexes table columns and its col field indexes table rows.
     */
    private class CountCursor implements ScoreTable {

        private int row, col;

        @Override
        public double getScore(int row, int col) {
            this.row = row;
            this.col = col;
            return 0;
        }

        @Override
        public int getRowCount() { return row; }

        @Override
        public int getColumnCount() { return col; }

        @Override
        public double getSum(int state) {
            return counts[state][col][row];
        }

        @Override
        public double getWeightedScore(int oldRow, int oldCol, int state) {
            return counts[state][oldCol][oldRow];
        }

        @Override
        public double getAlternateScore(int newRow, int newCol) {
            this.row = newRow;
            this.col = newCol;
            return 1.0;
        }
    }

    @Override
    public ScoreTable getScoreTable() {
        return new CountCursor();
    }
}
