/*
 * Computes affine-gap pairwise alignments with three states per cell: 0 is free to take any move,
 * 1 is inside a run of x-only steps along sequence one, and 2 is inside a run of y-only steps
 * along sequence two. calculateOptimalX performs a linear-space split. It runs a forward pass to a
 * center row and a backward pass from the end, passing scores between the reusable rows rowA, rowB
 * and rowC, and returns the x whose summed score is best. calculateAlignment instead fills a full
 * backward score matrix over a sub-rectangle and traces the path, storing absolute coordinates.
 * Optional fix points bound, for each y, the x range that passes and traceback may visit.
 * setSequenceOne must precede both calculations because it sizes the rows, and setFixPoints needs
 * both sequences set.
 */
package com.zalvevio.base.algo.alignment.pairwise.fast;

import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FastAffineGapAligner implements LowLevelAligner, AdjustableAligner {
    /**
     * Set by calculateAlignment to the start cell's backward score and by calculateOptimalX to the
     * best forward plus backward sum.
     */
    protected int optimalScore;
    /**
     * Written only by calculateOptimalX: the state index, 0 to 2, of the winning sum at the
     * returned x.
     */
    protected int optimalState;
    /**
     * Path coordinates from calculateAlignment in start-to-end order; entry k here pairs with
     * entry k of yCoordinates.
     */
    protected int[] xCoordinates;
    protected int[] yCoordinates;
    protected Matcher matcher;
    protected int gapFirstScore;
    protected int gapExtensionScore;
    /**
     * Scratch rows indexed by absolute x from 0 to lengthOne, one score per state; passes
     * alternate between rowA and rowB, while rowC keeps a saved forward row.
     */
    protected int[][] rowA;
    protected int[][] rowB;
    protected int[][] rowC;
    /**
     * Per y from 0 to lengthTwo, the lowest and highest x the passes may use; null means
     * unbounded.
     */
    protected int[] fixPointStartX = null;
    protected int[] fixPointEndX = null;
    
    /**
     * Marks an impossible state; a quarter of the minimum int lets two such values be summed
     * without wrapping, since 2 × -536870912 = -1073741824.
     */
    protected static final int MINUS_A_LOT = Integer.MIN_VALUE / 4;
    public FastAffineGapAligner (Matcher matcher, int gapFirstScore, int gapExtensionScore) {
        this.matcher = matcher;
        this.gapFirstScore = gapFirstScore;
        this.gapExtensionScore = gapExtensionScore;
    }
    
    public Matcher getMatcher() {
        return matcher;
    }
    
    /**
     * The rows are reallocated for the new length, which also discards any forward row saved in
     * rowC.
     */
    public void setSequenceOne (Object sequence) {
        matcher.setSequenceOne (sequence);
        int length = matcher.getLengthOne ();
        rowA = new int [length + 1][3];
        rowB = new int [length + 1][3];
        rowC = new int [length + 1][3];
    }

    public void setSequenceTwo (Object sequence) {
        matcher.setSequenceTwo (sequence);
    }
    
    /**
     * A virtual fix at the origin and another at both full lengths frame the list, so each
     * consecutive pair bounds the rows between them.
     */
    public void setFixPoints (List<FixPoint> fixPoints) {
        if (fixPoints == null) {
            fixPointStartX = null;
            fixPointEndX = null;
            return;
        }
        int len = matcher.getLengthTwo ();
        fixPointStartX = new int [len + 1];
        fixPointEndX = new int [len + 1];
        FixPoint lastFix = new FixPoint (0, 0, 0, 0);
        Iterator<FixPoint> i = fixPoints.iterator ();
        while (i.hasNext ()) { 
            FixPoint fixPoint = i.next ();
            setFixPointLimits (lastFix, fixPoint);  
            lastFix = fixPoint;
        }
        setFixPointLimits (lastFix, new FixPoint (matcher.getLengthOne (), matcher.getLengthOne (), 
             matcher.getLengthTwo (), matcher.getLengthTwo ()));
    }
    
    /**
     * Rows from fp1.minPosition2 to fp2.maxPosition2 get upper bound fp2.maxPosition1, and rows
     * past fp1.maxPosition2 also get lower bound fp1.minPosition1. With fp1 minPosition1 5 and
     * maxPosition2 12 and fp2 maxPosition1 30, rows from 13 get x in 5..30; the next pair rewrites
     * upper bounds from fp2.minPosition2 on.
     */
    private void setFixPointLimits (FixPoint fp1, FixPoint fp2) {
        for (int i = fp1.minPosition2; i <= fp2.maxPosition2; i++) {
            if (i > fp1.maxPosition2) {
                fixPointStartX [i] = fp1.minPosition1;
            }
            fixPointEndX [i] = fp2.maxPosition1;
        }
    }
    
    /**
     * Walks from the start cell to the end cell, taking at each step the first move whose score
     * reproduces the current entry: diagonal, then an x step, otherwise a y step.
     */
    public void calculateAlignment (int startX, int startY, int startState, int endX, int endY, int endState) {
        int [][][] row = new int [endY - startY + 1][endX - startX + 1][3];
        // Rows here are indexed relative to startX; the end cell is never seeded, so its three
        // entries keep Java's initial zeros as the end score.
        backwardFillRow (startX, endX, endY, row [endY - startY], startX);
        for (int i = endY - 1; i >= startY; i--) {
            backwardMoveRow (startX, endX, i, row [i + 1 - startY], row [i - startY], startX);
        }
        optimalScore = Integer.MIN_VALUE;
        int state = startState;
        // Without a given start state, the best of the three start entries wins, with ties keeping
        // the lower index.
        if (startState != -1) {
            optimalScore = row [0][0][state];
        } else {
            for (int i = 0; i < 3; i++) {
                int s = row [0][0][i];
                if (s > optimalScore) {
                    optimalScore = s;
                    state = i;
                }
            }
        }
        List<Integer> xList = new ArrayList<Integer> ();
        List<Integer> yList = new ArrayList<Integer> ();
        int x = 0;
        int y = 0;
        for ( ; ; ) {
            xList.add (Integer.valueOf (x + startX));
            yList.add (Integer.valueOf (y + startY));
            if (x == endX - startX && y == endY - startY) {
                break;
            } else if (x < endX - startX && y < endY - startY &&
                row [y][x] [state] == row [y + 1][x + 1] [0] + matcher.getScore (x + startX, y + startY) && 
                (fixPointStartX == null || (fixPointStartX [y + 1 + startY] <= x + startX && 
                x + 1 + startX <= fixPointEndX [y + startY]))) {
                x++;
                y++;
                state = 0;
            } else if (x < endX - startX && (fixPointStartX == null || 
                x + 1 + startX <= fixPointEndX [y + startY]) && 
                (state == 0 && row [y][x][state] == row [y][x + 1][1] + gapFirstScore || 
                state == 1 && row [y][x][state] == row [y][x + 1][1] + gapExtensionScore)) {
                x++;
                state = 1;
            } else {
                y++;
                state = 2;
            }
        }    
        xCoordinates = new int [xList.size ()];
        int p = 0;
        Iterator<Integer> i = xList.iterator ();
        while (i.hasNext ()) {
            xCoordinates [p] = i.next ().intValue ();
            p++;
        }
        yCoordinates = new int [yList.size ()];
        p = 0;
        Iterator<Integer> i1 = yList.iterator ();
        while (i1.hasNext ()) {
            yCoordinates [p] = i1.next ().intValue ();
            p++;
        }
    }
    
    public int[] getXCoordinates () {
        return xCoordinates;
    }
    
    public int[] getYCoordinates () {
        return yCoordinates;
    }

    /**
     * Forward scores to centerY plus backward scores from endY back to centerY give, per x and
     * state, the best alignment crossing row centerY there.
     */
    public int calculateOptimalX (int startX, int startY, int startState, int endX, int endY, int endState, int centerY) {
        int[][] forwardRow = forwardCalc (startX, startY, startState, endX, centerY);
        // The forward row is parked in rowC and the old rowC takes its slot, so backwardCalc can
        // overwrite rowA and rowB without losing it.
        if (forwardRow == rowA) {
            rowA = rowC;
        } else {
            rowB = rowC;
        }
        rowC = forwardRow;
        
        int[][] backwardRow = backwardCalc (startX, centerY, endX, endY, endState);
        optimalScore = Integer.MIN_VALUE;
        int optimalXCoordinate = -1;
        if (fixPointStartX != null) {
            if (startX < fixPointStartX [centerY]) {
                startX = fixPointStartX [centerY];
            }
            if (endX > fixPointEndX [centerY]) {
                endX = fixPointEndX [centerY];
            }
        }
        for (int i = startX; i <= endX; i++) {
            for (int j = 0; j < forwardRow [i].length; j++) {
                int total = forwardRow [i][j] + backwardRow [i][j];
                // A strict comparison keeps the first maximum, lowest x then lowest state; -1 is
                // returned when the clamped range is empty.
                if (total > optimalScore) {
                    optimalScore = total;
                    optimalXCoordinate = i;
                    optimalState = j;
                }
            }
        }
        return optimalXCoordinate;
    }
    /**
     * Returns whichever of rowA and rowB holds row endY; with startY equal to endY, that is rowA.
     */
    protected int[][] forwardCalc (int startX, int startY, int startState, int endX, int endY) {
        setFirstEntry (startState, rowA [startX]);
        forwardFillRow (startX, endX, startY, rowA);
        for (int i = startY + 1; i <= endY; i++) {
            forwardMoveRow (startX, endX, i, rowA, rowB);
            // The counter also advances here, so each iteration computes two rows.
            if (++i > endY) {
                return rowB;
            }
            forwardMoveRow (startX, endX, i, rowB, rowA);
        }
        return rowA;
    }
    
    /**
     * State -1 lets the path begin in any state; otherwise only the given state starts at zero.
     */
    protected void setFirstEntry (int state, int[] entry) {
        if (state == -1) {
            entry [0] = 0;
            entry [1] = 0;
            entry [2] = 0;
        } else {
            entry [0] = MINUS_A_LOT;
            entry [1] = MINUS_A_LOT;
            entry [2] = MINUS_A_LOT;
            entry [state] = 0;      
        }
    }

    /**
     * On the first row only x steps exist, so states 0 and 1 are equal and state 2 is impossible.
     */
    protected void forwardFillRow (int startX, int endX, int dstY, int[][] dstRow) {
        int best = dstRow [startX][0] + gapFirstScore;
        int s = dstRow [startX][1] + gapExtensionScore;
        if (s > best) {
            best = s;
        }
        dstRow [startX + 1][1] = best;
        dstRow [startX + 1][0] = best;
        dstRow [startX + 1][2] = MINUS_A_LOT;
        for (int x = startX + 2; x <= endX; x++) {
            int[] entry = dstRow [x];
            entry [1] = dstRow [x - 1][1] + gapExtensionScore;
            entry [0] = entry [1];
            entry [2] = MINUS_A_LOT;
        }
    }
    
    /**
     * Builds row dstY from row dstY - 1; cells outside the fix-point bounds are not written and
     * keep whatever the buffer held.
     */
    protected void forwardMoveRow (int startX, int endX, int dstY, int[][] srcRow, int[][] dstRow) {
        if (fixPointStartX != null && startX < fixPointStartX [dstY]) {
            startX = fixPointStartX [dstY];
        }
        if (fixPointEndX != null && fixPointEndX [dstY] < endX) {
            endX = fixPointEndX [dstY];
        }
        
        // At the leftmost cell only a y step from the row above is possible.
        int best = srcRow [startX][0] + gapFirstScore;
        int s = srcRow [startX][2] + gapExtensionScore;
        if (s > best) {
            best = s;
        }
        dstRow [startX][2] = best;
        dstRow [startX][0] = best;
        dstRow [startX][1] = MINUS_A_LOT;
        for (int x = startX + 1; x <= endX; x++) {
            int[] dstEntry = dstRow [x];
            // State 1 comes from the left neighbour and state 2 from the cell above; state 0 takes
            // the best of these and the diagonal, scored at x - 1, dstY - 1.
            best = dstRow [x - 1][0] + gapFirstScore; 
            s = dstRow [x - 1][1] + gapExtensionScore;
            if (s > best) {
                best = s;
            }
            dstEntry [1] = best;
            best = srcRow [x][0] + gapFirstScore;
            s = srcRow [x][2] + gapExtensionScore;
            if (s > best) {
                best = s;
            }
            dstEntry [2] = best;
            best = srcRow [x - 1][0] + matcher.getScore (x - 1, dstY - 1);
            s = dstEntry [1];
            if (s > best) {
                best = s;
            }
            s = dstEntry [2];
            if (s > best) {
                best = s;
            }
            dstEntry [0] = best;
        }
    }
    
    /**
     * Mirrors forwardCalc from endY down to startY, with rows indexed by absolute x (offset 0).
     */
    protected int[][] backwardCalc (int startX, int startY, int endX, int endY, int endState) {
        setFirstEntry (endState, rowA [endX]);
        backwardFillRow (startX, endX, endY, rowA, 0);
        for (int i = endY - 1; i >= startY; i--) {
            backwardMoveRow (startX, endX, i, rowA, rowB, 0);
            if (--i < startY) {
                return rowB;
            }
            backwardMoveRow (startX, endX, i, rowB, rowA, 0);
        }
        return rowA;
    }
    
    /**
     * State 0 opens an x gap into the next cell's state 1, state 1 extends it, and state 2 cannot
     * move; offset turns absolute x into a row index.
     */
    protected void backwardFillRow (int startX, int endX, int dstY, int[][] dstRow, int offset) {
        for (int x = endX - 1; x >= startX; x--) {
            int offsetX = x - offset;
            dstRow [offsetX][0] = dstRow [offsetX + 1][1] + gapFirstScore;
            dstRow [offsetX][1] = dstRow [offsetX + 1][1] + gapExtensionScore;
            dstRow [offsetX][2] = MINUS_A_LOT;
        }
    }
    
    /**
     * Builds row dstY from row dstY + 1: state 0 may take the diagonal or open either gap, state 1
     * the diagonal or extend its x gap, and state 2 the diagonal or extend its y gap.
     */
    protected void backwardMoveRow (int startX, int endX, int dstY, int[][] srcRow, int[][] dstRow, int offset) {
        if (fixPointStartX != null && startX < fixPointStartX [dstY]) {
            startX = fixPointStartX [dstY];
        }
        if (fixPointEndX != null && fixPointEndX [dstY] < endX) {
            endX = fixPointEndX [dstY];
        }
        // At endX only a y step remains, so state 1 is impossible.
        int offsetX = endX - offset;
        dstRow [offsetX][0] = srcRow [offsetX][2] + gapFirstScore;
        dstRow [offsetX][2] = srcRow [offsetX][2] + gapExtensionScore;
        dstRow [offsetX][1] = MINUS_A_LOT;
        for (int x = endX - 1; x >= startX; x--) {
            offsetX = x - offset;
            int[] dstEntry = dstRow [offsetX];
            // The diagonal into (x + 1, dstY + 1) is scored at x, dstY, matching the forward
            // pass's indexing.
            int srcMatchScore = srcRow [offsetX + 1][0] + matcher.getScore (x, dstY);
            int best = srcMatchScore;
            int s = dstRow [offsetX + 1][1] + gapFirstScore;
            if (s > best) {
                best = s;
            }
            s = srcRow [offsetX][2] + gapFirstScore;
            if (s > best) {
                best = s;
            }
            dstEntry [0] = best;
            best = srcMatchScore;
            s = dstRow [offsetX + 1][1] + gapExtensionScore;
            if (s > best) {
                best = s;
            }
            dstEntry [1] = best;
            best = srcMatchScore;
            s = srcRow [offsetX][2] + gapExtensionScore;
            if (s > best) {
                best = s;
            }
            dstEntry [2] = best;
        }
    }

    public int getOptimalState() {
        return optimalState;
    }

    public int getOptimalScore () {
        return optimalScore;
    }
    
    /**
     * States 0, 1 and 2 index the inner arrays of every row.
     */
    public int getNumberOfStates() {
        return 3;
    }
}
