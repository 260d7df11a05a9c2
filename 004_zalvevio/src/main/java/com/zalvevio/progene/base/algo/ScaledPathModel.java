/*
 * Fills a dynamic-programming grid like an unscaled table, but normalizes each cell's state values
 * to sum to one and records the removed totals on the edges between neighbouring cells, so long
 * products stay in float range. For each cell the caller calls setDirection, then setTransition
 * once per incoming step, then reset. A cell's true value is its normalized value times its scale,
 * the product of edge ratios along a path from the start corner. logPrefixSum sums that product in
 * log space, and the cursor tracks it step by step.
 */
package com.zalvevio.progene.base.algo;

public class ScaledPathModel implements DynamicProgrammingTable {

    /**
     * horizontalProbs[r][c] joins (c, r) and (c+1, r), and verticalProbs[r][c] joins (c, r) and
     * (c, r+1). Each holds the scale of the cell farther from the start divided by the scale of
     * the nearer one.
     */
    private float[][] horizontalProbs;
    private float[][] verticalProbs;
    private float[][][] stateValues;

    private int columns, rows, depth;
    private int curCol, curRow;

    /**
     * True when the current cell's values are kept relative to its horizontal predecessor, false
     * when relative to its vertical one. scale converts the other predecessor's terms.
     */
    private boolean useRatio;
    private double scale;
    private Ordering layout;

    public ScaledPathModel(int columns, int rows, int depth, Ordering layout) {
        this.columns = columns;
        this.rows = rows;
        this.depth = depth;
        this.layout = layout;
        this.horizontalProbs = new float[rows][columns - 1];
        this.verticalProbs = new float[rows - 1][columns];
        this.stateValues = new float[depth][rows][columns];
    }

    @Override
    public void setScore(int state, double score) {
        if (this.layout == Ordering.LOW_HIGH) stateValues[state][0][0] = (float) score;
        else stateValues[state][this.rows - 1][this.columns - 1] = (float) score;
    }

    @Override
    public void setDirection(int col, int row) {
        this.curCol = col;
        this.curRow = row;
        this.scale = 1.0;
        if (layout == Ordering.LOW_HIGH) {
            // On the start row only the horizontal predecessor exists, and on the start column
            // only the vertical one, so scale stays 1.
            if (col > 0 && row > 0) {
                // The two edges leaving the diagonal predecessor give both predecessors' scales
                // relative to it, and dividing the smaller by the larger keeps scale at most 1.
                // Example: horizontal 0.5 and vertical 0.25 give useRatio false and scale 0.5, so
                // the cell is kept relative to the cell above and left-neighbour terms are halved.
                useRatio = horizontalProbs[row-1][col-1] < verticalProbs[row-1][col-1];
                if (useRatio) this.scale = horizontalProbs[row-1][col-1] / verticalProbs[row-1][col-1];
                else this.scale = verticalProbs[row-1][col-1] / horizontalProbs[row-1][col-1];
            }
            else if (col > 0) useRatio = true;
            else useRatio = false;
        } else {
            // Mirror of the branch above for a fill from the bottom-right corner, whose
            // predecessors lie to the right and below.
            if (col < columns - 1 && row < rows - 1) {
                useRatio = horizontalProbs[row+1][col] < verticalProbs[row][col+1];
                if (useRatio) this.scale = horizontalProbs[row+1][col] / verticalProbs[row][col+1];
                else this.scale = verticalProbs[row][col+1] / horizontalProbs[row+1][col];
            }
            else if (col < columns - 1) useRatio = true;
            else useRatio = false;
        }
        for (int i = 0; i < depth; i++) stateValues[i][row][col] = 0;
    }

    @Override
    public void setTransition(int fromCol, int fromRow, int fromState, int toState, double factor) {
        if (layout == Ordering.LOW_HIGH) {
            // Brings the predecessor's normalized value to the current cell's reference. The
            // reference predecessor needs no factor, the other predecessor takes scale, and the
            // diagonal is divided by its edge to the reference predecessor. Any other step throws.
            if (fromCol == this.curCol - 1 && fromRow == this.curRow) {
                if (!useRatio) factor *= this.scale;
            }
            else if (fromCol == this.curCol && fromRow == this.curRow - 1) {
                if (useRatio) factor *= this.scale;
            }
            else if (fromCol == this.curCol - 1 && fromRow == this.curRow - 1 && useRatio) factor /= (double) verticalProbs[curRow - 1][curCol - 1];
            else if (fromCol == this.curCol - 1 && fromRow == this.curRow - 1) factor /= (double) horizontalProbs[curRow - 1][curCol - 1];
            else throw new IllegalArgumentException("Wrong step (" + fromCol + ", " + fromRow + ") to (" + curCol + ", " + curRow + ")");
        } else {
            if (fromCol == this.curCol + 1 && fromRow == this.curRow) {
                if (!useRatio) factor *= this.scale;
            }
            else if (fromCol == this.curCol && fromRow == this.curRow + 1) {
                if (useRatio) factor *= this.scale;
            }
            else if (fromCol == this.curCol + 1 && fromRow == this.curRow + 1 && useRatio) factor /= (double) verticalProbs[curRow][curCol + 1];
            else if (fromCol == this.curCol + 1 && fromRow == this.curRow + 1) factor /= (double) horizontalProbs[curRow + 1][curCol];
            else throw new IllegalArgumentException("Wrong step (" + fromCol + ", " + fromRow + ") to (" + curCol + ", " + curRow + ")");
        }
        this.stateValues[toState][this.curRow][this.curCol] += factor * this.stateValues[fromState][fromRow][fromCol];
    }

    @Override
    public void reset() {
        float total = 0;
        // A zero total makes the division below give NaN.
        for (int i = 0; i < depth; i++) total += stateValues[i][this.curRow][this.curCol];
        for (int i = 0; i < depth; i++) stateValues[i][this.curRow][this.curCol] /= total;
        if (layout == Ordering.LOW_HIGH) {
            if (curCol > 0) {
                // Dividing by scale when the cell was kept relative to its vertical predecessor
                // makes both incoming edges consistent. Example: values 0.2 and 0.6 with useRatio
                // true and scale 0.5 become 0.25 and 0.75, with 0.8 stored horizontally and 1.6
                // vertically.
                horizontalProbs[this.curRow][this.curCol-1] = total;
                if (!useRatio) horizontalProbs[curRow][curCol-1] /= scale;
            }
            if (curRow > 0) {
                verticalProbs[this.curRow-1][this.curCol] = total;
                if (useRatio) verticalProbs[curRow-1][curCol] /= scale;
            }
        } else {
            if (curCol < columns - 1) {
                horizontalProbs[this.curRow][this.curCol] = total;
                if (!useRatio) horizontalProbs[curRow][curCol] /= scale;
            }
            if (curRow < rows - 1) {
                verticalProbs[this.curRow][this.curCol] = total;
                if (useRatio) verticalProbs[curRow][curCol] /= scale;
            }
        }
    }

    /**
     * Sums log edge ratios along the start row up to the target column, then along that column up
     * to the target row.
     */
    private double logPrefixSum(int col, int row) {
        double result = 0;
        if (layout == Ordering.LOW_HIGH) {
            for (int i = 0; i < col; i++) result += Math.log(horizontalProbs[0][i]);
            for (int i = 0; i < row; i++) result += Math.log(verticalProbs[i][col]);
        } else {
            for (int i = col; i < columns - 1; i++) result += Math.log(horizontalProbs[rows - 1][i]);
            for (int i = row; i < rows - 1; i++) result += Math.log(verticalProbs[i][col]);
        }
        return result;
    }

    @Override
    public double getScore(int col, int row, int state) {
        return logPrefixSum(col, row) + Math.log(stateValues[state][row][col]);
    }

    @Override
    public ScoreTable getScoreTable() {
        return new ScaledCursor();
    }

    /**
     * Starts at (0, 0). Its row field indexes table columns and its col field indexes table rows.
     */
    private class ScaledCursor implements ScoreTable {

        private int row, col;

        @Override
        public double getScore(int row, int col) {
            this.row = row;
            this.col = col;
            return logPrefixSum(row, col);
        }

        @Override
        public int getRowCount() { return row; }

        @Override
        public int getColumnCount() { return col; }

        @Override
        public double getSum(int state) {
            return stateValues[state][col][row];
        }

        @Override
        public double getWeightedScore(int oldRow, int oldCol, int state) {
            // Rescales the old position's normalized value by the old cell's scale over the
            // current cell's scale.
            return stepFactor(oldRow, oldCol) * stateValues[state][oldCol][oldRow];
        }

        @Override
        public double getAlternateScore(int newRow, int newCol) {
            // Taken before moving, so it is the new cell's scale over the old one's. The product
            // of these returns along a walk is the scale reached.
            double factor = stepFactor(newRow, newCol);
            this.row = newRow;
            this.col = newCol;
            return factor;
        }

        // Scale factor for a single step from the current position to the given one
        private double stepFactor(int newRow, int newCol) {
            double factor = 1;
            // A step goes along the table row first, then along the column at the new position. In
            // LOW_HIGH, moving to higher indices multiplies by the edge and moving back divides;
            // the other layout does the reverse.
            if (newRow == this.row - 1) {
                if (layout == Ordering.LOW_HIGH) factor = 1.0 / horizontalProbs[this.col][newRow];
                else factor = horizontalProbs[this.col][newRow];
            }
            else if (newRow == this.row + 1) {
                if (layout == Ordering.LOW_HIGH) factor = horizontalProbs[this.col][newRow - 1];
                else factor = 1.0 / horizontalProbs[this.col][newRow - 1];
            }
            else if (newRow != this.row) throw new IllegalArgumentException("You can only move one position at a time (" + this.row + ", " + this.col + ") to (" + newRow + ", " + newCol + ")");
            if (newCol == this.col - 1) {
                if (layout == Ordering.LOW_HIGH) factor /= verticalProbs[newCol][newRow];
                else factor *= verticalProbs[newCol][newRow];
            }
            else if (newCol == this.col + 1) {
                if (layout == Ordering.LOW_HIGH) factor *= verticalProbs[newCol - 1][newRow];
                else factor /= verticalProbs[newCol - 1][newRow];
            }
            else if (newCol != this.col) throw new IllegalArgumentException("You can only move one position at a time (" + this.row + ", " + this.col + ") to (" + newRow + ", " + newCol + ")");
            return factor;
        }
    }
}
