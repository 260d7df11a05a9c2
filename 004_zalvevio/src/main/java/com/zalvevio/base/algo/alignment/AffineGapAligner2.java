/*
 * Computes an affine-gap alignment of two sequences with three states per cell, adding gap costs
 * and taking maxima. State 0 combines the diagonal step with both gap states, state 1 is a run of
 * steps along i in the first sequence, and state 2 is a run along j in the second. prepare loads
 * the first sequence and sizes the three reusable rows that findBestRow relies on. findBestRow
 * sums a forward pass from the start cell and a backward pass from the end cell at one row to pick
 * where an optimal path crosses it. align fills a full backward table for a block and traces the
 * path forward. Optional per-row bounds from setBounds clip every pass.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPointPair;

import java.util.ArrayList;
import java.util.List;

public class AffineGapAligner2 implements Aligner2, GapCosts {
    
    /**
     * Score of the last align or findBestRow call; Integer.MIN_VALUE when findBestRow found no
     * column in range.
     */
    protected int                 scoring;
    /**
     * State at the column findBestRow returned, taken from the best forward-plus-backward sum.
     */
    protected int                 bestState;
    /**
     * Absolute first-sequence positions visited by the last align traceback, paired index by index
     * with pathJ, with start and end cells included.
     */
    protected int[]               pathI;
    protected int[]               pathJ;
    protected AlignmentGrid       scoringModel;
    protected int                 gapOpenCost;
    protected int                 gapExtendCost;
    /**
     * scoresM, scoresX and scoresY are rolling rows indexed [i][state]; passes alternate rows
     * between scoresM and scoresX, and findBestRow keeps the forward row in scoresY.
     */
    protected int[][]             scoresM;
    protected int[][]             scoresX;
    protected int[][]             scoresY;
    // Per row of the second sequence, the allowed range of positions in the first sequence; null when unbounded
    protected int[]               lowerBounds = null;
    /**
     * setBounds sets or clears both arrays together, so checks of lowerBounds against null also
     * cover upperBounds.
     */
    protected int[]               upperBounds = null;
    
    /**
     * A quarter of Integer.MIN_VALUE leaves room for adding costs: two NEG_INF values summed in
     * findBestRow give MIN_VALUE/2 and do not wrap to a large positive number.
     */
    protected static final int    NEG_INF     = Integer.MIN_VALUE / 4;
    
    @Override
    public AlignmentGrid getScoring() {
        return scoringModel;
    }
    
    @Override
    public void prepare(Object seq1) {
        scoringModel.loadFirst(seq1);
        int length = scoringModel.getFirstLength();
        // Rows cover positions 0 through the first sequence's length, so each has length + 1
        // entries of three states.
        scoresM    = new int[length + 1][3];
        scoresX    = new int[length + 1][3];
        scoresY    = new int[length + 1][3];
    }

    @Override
    public void setSecondSequence(Object seq2) {
        scoringModel.loadSecond(seq2);
    }

    public AffineGapAligner2(AlignmentGrid scoringModel, int gapOpenCost, int gapExtendCost) {
        this.scoringModel    = scoringModel;
        this.gapOpenCost     = gapOpenCost;
        this.gapExtendCost   = gapExtendCost;
    }

    public void setBounds(List<FixPointPair> boundaries) {
        if (Null.isEmpty(boundaries)) {
            lowerBounds = null;
            upperBounds = null;
            return;
        }
        // One entry per row 0..m of the second sequence, so setSecondSequence must have run first.
        int m = scoringModel.getSecondLength();
        lowerBounds = new int[m+1];
        upperBounds = new int[m+1];
        
        // A zero fix point anchors the first segment at the origin, and the end fix point closes
        // the last segment at the bottom-right corner.
        FixPointPair previous = new FixPointPair(0,0,0,0);
        for (FixPointPair current : boundaries) {
            updateBounds(previous, current);
            previous = current; 
        }
        
        FixPointPair end = new FixPointPair(scoringModel.getFirstLength(), scoringModel.getFirstLength(), scoringModel.getSecondLength(), scoringModel.getSecondLength());
        updateBounds(previous, end);
    }

    /**
     * Rows previous.start2 through current.end2 take current.end1 as their upper limit. Their
     * lower limit becomes previous.start1 only past previous.end2, or when current.end2 is 0, so
     * rows inside the previous fix point keep the lower limit written before. Example: one fix
     * point with start1 5, end1 8, start2 3 and end2 6 first gives rows 0-6 lower 0 and upper 8.
     * Closing then sets the upper limit of rows 3..m to the first length and the lower limit of
     * rows 7..m to 5.
     */
    private void updateBounds(FixPointPair previous, FixPointPair current) {
        for (int ll = previous.start2; ll <= current.end2; ll++) {
            if (ll > previous.end2 || current.end2 == 0) {
                lowerBounds[ll] = previous.start1;
            }
            upperBounds[ll] = current.end1;
        }        
    }

    @Override
    public void align(int beginI, int beginJ, int beginState, int endI, int endJ, int endState) {
        // The table is local to this call and indexed [j - beginJ][i - beginI][state], so memory
        // grows with the block's area; passing beginI as ioffset makes the fill methods write at
        // local columns.
        int[][][] scores = new int[endJ-beginJ+1][endI-beginI+1][3];

        // No fill method writes the end cell, so it keeps Java's zero default in all three states;
        // the last row is filled leftward with gap moves only.
        fillBackwardGapRow(beginI, endI, endJ, scores[endJ-beginJ], beginI);

        int jj;
        for (jj = endJ-1; jj >= beginJ; jj--) {
            fillBackwardRow(beginI, endI, jj, scores[jj+1-beginJ], scores[jj-beginJ], beginI);
        }

        scoring = Integer.MIN_VALUE;
        int state = beginState;
        // A fixed start state is read directly; with -1 the best of the three states is taken, and
        // that state starts the traceback.
        if (beginState != -1) {
            scoring = scores[0][0][beginState];
        } else {
            for (int ii = 0; ii < 3; ii++) {
                int c = scores[0][0][ii];
                if (c > scoring) {
                    scoring = c;
                    state = ii;
                }
            }
        }

        List<Integer> pathI_ = new ArrayList<Integer>();
        List<Integer> pathJ_ = new ArrayList<Integer>();
        int i = 0;
        int j = 0;
        
        // Walks forward from the local origin and takes the first move whose backward score
        // reproduces the cell's value: diagonal first, then a step along i, otherwise a step along
        // j. Bounds are checked again, so the path uses no move the fill excluded.
        while (true) {
            pathI_.add(i + beginI);
            pathJ_.add(j + beginJ);
            if ( i==endI-beginI && j==endJ-beginJ ) {
                break;
            }
            if ( i< endI-beginI && j< endJ-beginJ && 
                 scores[j][i][state] == scores[j+1][i+1][0] + scoringModel.getScore( i+beginI, j+beginJ) && 
                 (lowerBounds == null || (lowerBounds[j+1+beginJ] <= i+beginI && i+1+beginI <= upperBounds[j+  beginJ])) ) {
                 i++;
                 j++;
                 state = 0;
            }
            else if ( i< endI-beginI && (lowerBounds == null || i+1+beginI <= upperBounds[j+  beginJ]) && 
                    ( state == 0 && scores[j][i][state] == scores[j][i+1][1] + gapOpenCost || 
                      state == 1 && scores[j][i][state] == scores[j][i+1][1] + gapExtendCost) ) 
            {
                // An i-step from state 0 pays the open cost and from state 1 the extend cost,
                // matching how fillBackwardRow built those states.
                i++;
                state = 1;
            } 
            else {
                // Every other case steps along j into state 2.
                j++;
                state = 2;
            }
        }
        // Both paths have one entry per visited cell.
        pathI = new int[pathI_.size()];
        int ii = 0;
        for (Integer integer : pathI_) {
            pathI[ii] = integer;
            ii++;
        }
        pathJ = new int[pathJ_.size()];
        ii = 0;
        for (Integer integer : pathJ_) {
            pathJ[ii] = integer;
            ii++;
        }
    }

    @Override
    public int[] getPathI() {
        return pathI;
    }
    
    @Override
    public int[] getPathJ() {
        return pathJ;
    }
    
    @Override
    public int findBestRow(int beginI, int beginJ, int beginState, int endI, int endJ, int endState, int jj) {
        // Returns the column in row jj where an optimal path from the start cell to the end cell
        // crosses, or -1 when the bounds leave no column.
        int scoresF[][] = computeForwardRows(beginI, beginJ, beginState, endI, jj);

        // computeBackwardRows writes into scoresM and scoresX, so the forward row moves into
        // scoresY and the old scoresY takes its slot. For example, a forward row in scoresX is
        // kept when scoresX becomes the former scoresY.
        if (scoresF == scoresM) {
            scoresM = scoresY;
        } else {
            scoresX = scoresY;
        }
        scoresY = scoresF;

        int scoresB[][] = computeBackwardRows(beginI, jj, endI, endJ, endState);

        scoring = Integer.MIN_VALUE;
        int ii = -1;
        // Only columns allowed in row jj are compared; the strict comparison keeps the earliest
        // column and lowest state on ties.
        if (lowerBounds != null) {
            if (beginI < lowerBounds[jj]) {
                beginI = lowerBounds[jj];
            }
            if (endI > upperBounds[jj]) {
                endI = upperBounds[jj];
            }
        }

        for (int i = beginI; i <= endI; i++) {
            for (int s = 0; s < scoresF[i].length; s++) {
                int sc = scoresF[i][s] + scoresB[i][s];
                if (sc > scoring) {
                    scoring = sc;
                    ii = i;
                    bestState = s;
                }
            }
        }

        return ii;
    }

    /**
     * Alternates rows between scoresM and scoresX, two per loop turn, and returns the array that
     * holds row endJ. Example: beginJ 2 and endJ 5 put rows 2 and 4 in scoresM and rows 3 and 5 in
     * scoresX, returning scoresX. An endJ equal to beginJ returns scoresM holding only the gap
     * row.
     */
    protected int[][] computeForwardRows(int beginI, int beginJ, int beginState, int endI, int endJ) {
        initRow(beginState, scoresM[beginI]);
        fillForwardGapRow(beginI, endI, beginJ, scoresM);

        for (int j = beginJ + 1; j <= endJ; j++) {
            fillForwardRow(beginI, endI, j, scoresM, scoresX);
            j++;
            if (j > endJ) {
                return scoresX;
            }
            fillForwardRow(beginI, endI, j, scoresX, scoresM);
        }

        return scoresM;
    }

    /**
     * State -1 lets the path start in any state at no cost. Any other state starts at 0, with the
     * other two at NEG_INF so they cannot win a maximum.
     */
    protected void initRow(int state, int[] scoreRow) {
        if (state == -1) {
            scoreRow[0] = 0;
            scoreRow[1] = 0;
            scoreRow[2] = 0;
        } else {
            scoreRow[0] = NEG_INF;
            scoreRow[1] = NEG_INF;
            scoreRow[2] = NEG_INF;
            scoreRow[state] = 0;
        }
    }

    /**
     * The first row allows only steps along i, so state 0 equals state 1 and state 2 is NEG_INF.
     * The first step takes the better of opening from state 0 or extending state 1, and later
     * cells extend. Example: a start cell of 0 in every state, open -10 and extend -1 give -1, -2,
     * -3 along the row.
     */
    protected void fillForwardGapRow(int beginI, int endI, int j, int[][] scores) {
        int v1, v2;
        if (lowerBounds != null && beginI < lowerBounds[j]) {
            beginI = lowerBounds[j];
        }
        if (upperBounds != null && upperBounds[j] < endI) {
            endI = upperBounds[j];
        }

        v1 = scores[beginI][0] + gapOpenCost;
        v2 = scores[beginI][1] + gapExtendCost;
        if (v2 > v1) {
            v1 = v2;
        }
        scores[beginI + 1][1] = v1;
        scores[beginI + 1][0] = v1;
        scores[beginI + 1][2] = NEG_INF;

        for (int i = beginI + 2; i <= endI; i++) {
            scores[i][1] = scores[i - 1][1] + gapExtendCost;
            scores[i][0] = scores[i][1];
            scores[i][2] = NEG_INF;
        }
    }

    // Fills row j (scores) from the already computed row j - 1 (scores_1)
    protected void fillForwardRow(int beginI, int endI, int j, int[][] scores_1, int[][] scores) {
        int v1, v2;

        if (lowerBounds != null && beginI < lowerBounds[j]) {
            beginI = lowerBounds[j];
        }
        if (upperBounds != null && upperBounds[j] < endI) {
            endI = upperBounds[j];
        }

        // The leftmost allowed cell can only be entered from above, so it gets states 2 and 0 from
        // the row above and no i-gap.
        v1 = scores_1[beginI][0] + gapOpenCost;
        v2 = scores_1[beginI][2] + gapExtendCost;
        if (v2 > v1) {
            v1 = v2;
        }
        scores[beginI][2] = v1;
        scores[beginI][0] = v1;
        scores[beginI][1] = NEG_INF;

        for (int i = beginI+1; i <= endI; i++) {
            // An i-step is blocked when the left cell lies before this row's lower bound.
            if (lowerBounds != null && lowerBounds[j] > i - 1) {
                scores[i][1] = NEG_INF;
            } 
            else {
                v1 = scores[i - 1][0] + gapOpenCost;
                v2 = scores[i - 1][1] + gapExtendCost;
                if (v2 > v1) {
                    v1 = v2;
                }
                scores[i][1] = v1;
            }
            // A j-step is blocked when this column lies past the previous row's upper bound.
            if (lowerBounds != null && i > upperBounds[j - 1]) {
                scores[i][2] = NEG_INF;
            } 
            else {
                v1 = scores_1[i][0] + gapOpenCost;
                v2 = scores_1[i][2] + gapExtendCost;
                if (v2 > v1) {
                    v1 = v2;
                }
                scores[i][2] = v1;
            }
            // The diagonal adds the pair score of positions i-1 and j-1 and is blocked by either
            // bound; state 0 then takes the best of diagonal, state 1 and state 2.
            if (lowerBounds != null && lowerBounds[j] > i - 1) {
                v1 = NEG_INF;
            } 
            else {
                if (lowerBounds != null && i > upperBounds[j - 1]) {
                    v1 = NEG_INF;
                } 
                else {
                    v1 = scores_1[i - 1][0] + scoringModel.getScore(i-1, j-1);
                }
            }
            v2 = scores[i][1];
            if (v2 > v1) {
                v1 = v2;
            }
            v2 = scores[i][2];
            if (v2 > v1) {
                v1 = v2;
            }
            scores[i][0] = v1;
        }
    }

    /**
     * Mirrors computeForwardRows upward from the end cell and returns the array that holds row
     * beginJ; columns are absolute, so ioffset is 0.
     */
    protected int[][] computeBackwardRows(int beginI, int beginJ, int endI, int endJ, int endState) {
        initRow(endState, scoresM[endI]);
        fillBackwardGapRow(beginI, endI, endJ, scoresM, 0);

        for (int j = endJ - 1; j >= beginJ; j--) {
            fillBackwardRow(beginI, endI, j, scoresM, scoresX, 0);
            j--;
            if (j < beginJ)
                return scoresX;
            fillBackwardRow(beginI, endI, j, scoresX, scoresM, 0);
        }
        return scoresM;
    }

    /**
     * The last row allows only steps along i: state 0 pays the open cost and state 1 the extend
     * cost into the next cell's state 1. The cell at endI stays as seeded.
     */
    protected void fillBackwardGapRow(int beginI, int endI, int j, int[][] scores, int ioffset) {
        if (lowerBounds != null && beginI < lowerBounds[j]) {
            beginI = lowerBounds[j];
        }
        if (upperBounds != null && upperBounds[j] < endI) {
            endI = upperBounds[j];
        }

        for (int i = endI - 1; i >= beginI; i--) {
            scores[i - ioffset][0] = scores[i + 1 - ioffset][1] + gapOpenCost;
            scores[i - ioffset][1] = scores[i + 1 - ioffset][1] + gapExtendCost;
            scores[i - ioffset][2] = NEG_INF;
        }
    }

    // Fills row j (scores) from the already computed row j + 1 (scores_1)
    protected void fillBackwardRow(int beginI, int endI, int j, int[][] scores_1, int[][] scores, int ioffset) {
        int v1, v2;

        if (lowerBounds != null && beginI < lowerBounds[j]) {
            beginI = lowerBounds[j];
        }
        if (upperBounds != null && upperBounds[j] < endI) {
            endI = upperBounds[j];
        }

        // The rightmost allowed cell can only step down, so its states 0 and 2 come from state 2
        // of the row below plus the open or extend cost.
        scores[endI - ioffset][0] = scores_1[endI-ioffset][2] + gapOpenCost;
        scores[endI - ioffset][2] = scores_1[endI-ioffset][2] + gapExtendCost;
        scores[endI - ioffset][1] = NEG_INF;

        for (int i = endI - 1; i >= beginI; i--) {
            // The diagonal needs the next column within this row's upper bound and this column
            // within the next row's lower bound, and it seeds all three states.
            int diag = NEG_INF;
            if (lowerBounds == null || (i + 1 <= upperBounds[j] && lowerBounds[j + 1] <= i)) {
                diag = scores_1[i + 1-ioffset][0] + scoringModel.getScore(i, j);
            }
            // State 0 may open either gap; state 1 only extends along i and state 2 only extends
            // along j.
            v1 = diag;
            if (lowerBounds == null || i + 1 <= upperBounds[j]) {
                v2 = scores[i + 1-ioffset][1] + gapOpenCost;
                if (v2 > v1) {
                    v1 = v2;
                }
            }
            if (lowerBounds == null || lowerBounds[j + 1] <= i) {
                v2 = scores_1[i-ioffset][2] + gapOpenCost;
                if (v2 > v1) {
                    v1 = v2;
                }
            }
            scores[i - ioffset][0] = v1;

            v1 = diag;
            if (lowerBounds == null || i + 1 <= upperBounds[j]) {
                v2 = scores[i + 1-ioffset][1] + gapExtendCost;
                if (v2 > v1) {
                    v1 = v2;
                }
            }
            scores[i - ioffset][1] = v1;

            v1 = diag;
            if (lowerBounds == null || lowerBounds[j + 1] <= i) {
                v2 = scores_1[i-ioffset][2] + gapExtendCost;
                if (v2 > v1) {
                    v1 = v2;
                }
            }
            scores[i - ioffset][2] = v1;
        }
    }

    @Override
    public int getBestState() {
        return bestState;
    }

    @Override
    public int getBestScore() {
        return scoring;
    }

    @Override
    public int getStateCount() {
        // Matches the three states stored per cell.
        return 3;
    }
}
