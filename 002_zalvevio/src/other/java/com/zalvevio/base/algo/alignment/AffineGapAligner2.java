/*
 * Global alignment with affine gaps over a table whose rows are positions in the first sequence
 * and columns positions in the second. Each cell has three states: 0 is the best of all moves, 1
 * is inside a run advancing only the first sequence, and 2 is inside a run advancing only the
 * second. computeAlignment fills a full backward table for a sub-rectangle and traces one optimal
 * path through it. findSplitRow keeps single columns only, meets a forward and a backward pass at
 * one column, and returns the best crossing row. FixPoint entries can limit each column to a band
 * of rows, and setFirstSequence must run first because it sizes the column buffers.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AffineGapAligner2 implements AlignmentAlgorithm, ForwardDpView {
    public AffineGapAligner2(AlignmentScorer alignmentscorer, int i, int j) {
        rangeStart = null;
        rangeEnd = null;
        scorer = alignmentscorer;
        gapOpen = i;
        gapExtend = j;
    }

    @Override
    public AlignmentScorer getScorer() {
        return scorer;
    }

    @Override
    public void setFirstSequence(Object obj) {
        scorer.setFirstSequence(obj);
        int i = scorer.getLength1();
        // There is one row per symbol boundary (length1+1), each with one slot per state.
        dpCurrent = new int[i + 1][3];
        dpPrevious = new int[i + 1][3];
        dpNext = new int[i + 1][3];
    }

    @Override
    public void setSecondSequence(Object obj) {
        scorer.setSecondSequence(obj);
    }

    // An empty list removes all range constraints.
    public void setRanges(List<FixPoint> list) {
        if(Null.isEmpty(list)) {
            rangeStart = null;
            rangeEnd = null;
            return;
        }
        // The second sequence must already be set, since both arrays are sized by its length.
        // Consecutive FixPoint entries each bound the columns between them, starting from an
        // implicit entry at the origin and ending at one placed at both sequence ends.
        int i = scorer.getLength2();
        rangeStart = new int[i + 1];
        rangeEnd = new int[i + 1];
        FixPoint fixpoint1 = new FixPoint(0, 0, 0, 0);
        FixPoint fixpoint;
        for(Iterator iterator = list.iterator(); iterator.hasNext(); fixpoint1 = fixpoint) {
            fixpoint = (FixPoint)iterator.next();
            fillRange(fixpoint1, fixpoint);
        }

        fixpoint = new FixPoint(scorer.getLength1(), scorer.getLength1(), scorer.getLength2(), scorer.getLength2());
        fillRange(fixpoint1, fixpoint);
    }

    // Limits the allowed positions of the first sequence for each position of the second one between two fix points.
    private void fillRange(FixPoint fixpoint, FixPoint fixpoint1) {
        // Example: with fixpoint.secondStart 2, secondEnd 3, firstStart 7 and fixpoint1.secondEnd
        // 6, firstEnd 15, columns 2..6 get rangeEnd 15 and columns 4..6 get rangeStart 7. Columns
        // 2 and 3 keep the start set by an earlier pair, and later pairs may overwrite the ends.
        for(int i = fixpoint.secondStart; i <= fixpoint1.secondEnd; i++) {
            if(i > fixpoint.secondEnd || fixpoint1.secondEnd == 0) {
                rangeStart[i] = fixpoint.firstStart;
            }
            rangeEnd[i] = fixpoint1.firstEnd;
        }

    }

    @Override
    public void computeAlignment(int i, int j, int k, int l, int i1, int j1) {
        // Fill the whole backward table, then trace the best path from its origin.
        int ai[][][] = new int[(i1 - j) + 1][(l - i) + 1][3];
        // The table is indexed [column-j][row-i][state], with i passed as the row offset. The end
        // cell is never written, so it keeps Java's default 0 in all states and the path ends
        // there at no cost.
        fillBackwardGap(i, l, i1, ai[i1 - j], i);
        for(int k1 = i1 - 1; k1 >= j; k1--)
            fillBackwardStates(i, l, k1, ai[(k1 + 1) - j], ai[k1 - j], i);

        // k picks the start state; with -1, the best of the three at the top-left cell is taken,
        // and the lowest state wins ties.
        bestScore = Integer.MIN_VALUE;
        int l1 = k;
        if(k != -1) {
            bestScore = ai[0][0][l1];
        } else {
            for(int i2 = 0; i2 < 3; i2++) {
                int j2 = ai[0][0][i2];
                if(j2 > bestScore) {
                    bestScore = j2;
                    l1 = i2;
                }
            }

        }
        List list = new ArrayList();
        List list1 = new ArrayList();
        int k2 = 0;
        int l2 = 0;
        // Walks from (i, j) to (l, i1), preferring a diagonal step when the stored score matches
        // it. Next comes a step down the first sequence when the score matches a gap open from
        // state 0 or an extension from state 1. Otherwise the walk steps along the second
        // sequence.
        do {
            list.add(Integer.valueOf(k2 + i));
            list1.add(Integer.valueOf(l2 + j));
            if(k2 == l - i && l2 == i1 - j)
                break;
            if(k2 < l - i && l2 < i1 - j && ai[l2][k2][l1] == ai[l2 + 1][k2 + 1][0] + scorer.getScore(k2 + i, l2 + j) && (rangeStart == null || rangeStart[(l2 + 1) + j] <= k2 + i && k2 + 1 + i <= rangeEnd[l2 + j])) {
                k2++;
                l2++;
                l1 = 0;
            } else
            if(k2 < l - i && (rangeStart == null || k2 + 1 + i <= rangeEnd[l2 + j]) && (l1 == 0 && ai[l2][k2][l1] == ai[l2][k2 + 1][1] + gapOpen || l1 == 1 && ai[l2][k2][l1] == ai[l2][k2 + 1][1] + gapExtend)) {
                k2++;
                l1 = 1;
            } else {
                l2++;
                l1 = 2;
            }
        } while(true);
        path1 = new int[list.size()];
        int j3 = 0;
        for(Iterator iterator = list.iterator(); iterator.hasNext();) {
            Integer integer = (Integer)iterator.next();
            path1[j3] = integer.intValue();
            j3++;
        }

        path2 = new int[list1.size()];
        j3 = 0;
        for(Iterator iterator1 = list1.iterator(); iterator1.hasNext();) {
            Integer integer1 = (Integer)iterator1.next();
            path2[j3] = integer1.intValue();
            j3++;
        }

    }

    @Override
    public int[] getPath1() {
        return path1;
    }

    @Override
    public int[] getPath2() {
        return path2;
    }

    @Override
    public int findSplitRow(int i, int j, int k, int l, int i1, int j1, int k1) {
        // Forward runs from column j with start state k up to column k1 over rows i..l. Backward
        // runs from column i1 with end state j1 back down to column k1.
        int ai[][] = forwardPass(i, j, k, l, k1);
        // Keep the forward result apart from the buffers reused by the backward pass.
        if(ai == dpCurrent)
            dpCurrent = dpNext;
        else
            dpPrevious = dpNext;
        dpNext = ai;
        int ai1[][] = backwardPass(i, k1, l, i1, j1);
        // For each row in column k1's band, the forward and backward values of the same state are
        // summed. Strict > keeps the first row and lowest state on ties, and -1 is returned if the
        // band is empty.
        bestScore = Integer.MIN_VALUE;
        int l1 = -1;
        if(rangeStart != null) {
            if(i < rangeStart[k1])
                i = rangeStart[k1];
            if(l > rangeEnd[k1])
                l = rangeEnd[k1];
        }
        for(int k2 = i; k2 <= l; k2++) {
            for(int i2 = 0; i2 < ai[k2].length; i2++) {
                int j2 = ai[k2][i2] + ai1[k2][i2];
                if(j2 > bestScore) {
                    bestScore = j2;
                    l1 = k2;
                    bestState = i2;
                }
            }

        }

        return l1;
    }

    /**
     * Returns whichever buffer holds column i1: dpPrevious after an odd number of filled columns,
     * and dpCurrent after an even one, including when i1 equals j.
     */
    protected int[][] forwardPass(int i, int j, int k, int l, int i1) {
        initRow(k, dpCurrent[i]);
        fillForwardGap(i, l, j, dpCurrent);
        int l1 = j + 1;
        do {
            if(l1 > i1)
                break;
            fillForwardStates(i, l, l1, dpCurrent, dpPrevious);
            if(++l1 > i1)
                return dpPrevious;
            fillForwardStates(i, l, l1, dpPrevious, dpCurrent);
            l1++;
        } while(true);
        return dpCurrent;
    }

    // A state of -1 allows every start state; otherwise only the given one.
    protected void initRow(int i, int ai[]) {
        if(i == -1) {
            ai[0] = 0;
            ai[1] = 0;
            ai[2] = 0;
        } else {
            // Example: initRow(2, row) leaves [NEG_INF, NEG_INF, 0], forcing paths through state
            // 2.
            ai[0] = 0xe0000000;
            ai[1] = 0xe0000000;
            ai[2] = 0xe0000000;
            ai[i] = 0;
        }
    }

    /**
     * Fills the first column, where only steps down the first sequence exist; state 1 carries the
     * run and state 0 copies it. Example with gapOpen -10, gapExtend -1 and a start row of [0,
     * NEG_INF, NEG_INF]: the next rows get -10, -11 and -12.
     */
    protected void fillForwardGap(int i, int j, int k, int ai[][]) {
        if(rangeStart != null && i < rangeStart[k])
            i = rangeStart[k];
        if(rangeEnd != null && rangeEnd[k] < j)
            j = rangeEnd[k];
        int l = ai[i][0] + gapOpen;
        int k1 = ai[i][1] + gapExtend;
        if(k1 > l)
            l = k1;
        ai[i + 1][1] = l;
        ai[i + 1][0] = l;
        ai[i + 1][2] = 0xe0000000;
        for(int i1 = i + 2; i1 <= j; i1++) {
            int ai1[] = ai[i1];
            ai1[1] = ai[i1 - 1][1] + gapExtend;
            ai1[0] = ai1[1];
            ai1[2] = 0xe0000000;
        }

    }

    /**
     * Computes column k into ai1 from column k-1 in ai. The top in-band row can be reached only
     * along the second sequence, so state 1 there is NEG_INF. In lower rows, moves whose source
     * lies outside the band become NEG_INF. The diagonal scores getScore(i1-1, k-1) because rows
     * and columns count symbols already consumed.
     */
    protected void fillForwardStates(int i, int j, int k, int ai[][], int ai1[][]) {
        if(rangeStart != null && i < rangeStart[k])
            i = rangeStart[k];
        if(rangeEnd != null && rangeEnd[k] < j)
            j = rangeEnd[k];
        int l = ai[i][0] + gapOpen;
        int k1 = ai[i][2] + gapExtend;
        if(k1 > l)
            l = k1;
        ai1[i][2] = l;
        ai1[i][0] = l;
        ai1[i][1] = 0xe0000000;
        for(int i1 = i + 1; i1 <= j; i1++) {
            int ai2[] = ai1[i1];
            if(rangeStart != null && rangeStart[k] > i1 - 1) {
                ai2[1] = 0xe0000000;
            } else {
                int j1 = ai1[i1 - 1][0] + gapOpen;
                int l1 = ai1[i1 - 1][1] + gapExtend;
                if(l1 > j1)
                    j1 = l1;
                ai2[1] = j1;
            }
            if(rangeStart != null && i1 > rangeEnd[k - 1]) {
                ai2[2] = 0xe0000000;
            } else {
                int k2 = ai[i1][0] + gapOpen;
                int i2 = ai[i1][2] + gapExtend;
                if(i2 > k2)
                    k2 = i2;
                ai2[2] = k2;
            }
            int l2;
            if(rangeStart != null && (rangeStart[k] > i1 - 1 || i1 > rangeEnd[k - 1]))
                l2 = 0xe0000000;
            else
                l2 = ai[i1 - 1][0] + scorer.getScore(i1 - 1, k - 1);
            int j2 = ai2[1];
            if(j2 > l2)
                l2 = j2;
            j2 = ai2[2];
            if(j2 > l2)
                l2 = j2;
            ai2[0] = l2;
        }

    }

    /**
     * Mirrors forwardPass: it starts at column l with end state i1 at row k and fills leftward to
     * column j with offset 0. It returns the buffer that holds column j.
     */
    protected int[][] backwardPass(int i, int j, int k, int l, int i1) {
        initRow(i1, dpCurrent[k]);
        fillBackwardGap(i, k, l, dpCurrent, 0);
        int j1 = l - 1;
        do {
            if(j1 < j)
                break;
            fillBackwardStates(i, k, j1, dpCurrent, dpPrevious, 0);
            if(--j1 < j)
                return dpPrevious;
            fillBackwardStates(i, k, j1, dpPrevious, dpCurrent, 0);
            j1--;
        } while(true);
        return dpCurrent;
    }

    /**
     * In the last column only steps down the first sequence remain, so each row above j reads
     * state 1 of the row below; l shifts row numbers to the table's first row. Example from an end
     * row of zeros with gapOpen -10, gapExtend -1: row j-1 gets -10 and -1, and row j-2 gets -11
     * and -2.
     */
    protected void fillBackwardGap(int i, int j, int k, int ai[][], int l) {
        if(rangeStart != null && i < rangeStart[k])
            i = rangeStart[k];
        if(rangeEnd != null && rangeEnd[k] < j)
            j = rangeEnd[k];
        for(int i1 = j - 1; i1 >= i; i1--) {
            int ai1[] = ai[i1 - l];
            ai1[0] = ai[(i1 - l) + 1][1] + gapOpen;
            ai1[1] = ai[(i1 - l) + 1][1] + gapExtend;
            ai1[2] = 0xe0000000;
        }

    }

    /**
     * Fills column k into ai1 from column k+1 in ai, bottom row first; each value is the best
     * score from that cell to the end. State 0 may open a run in either direction, while states 1
     * and 2 only continue their own. All three may take the diagonal, scored getScore(i1, k), with
     * no closing cost. The bands of columns k and k+1 turn blocked moves into NEG_INF.
     */
    protected void fillBackwardStates(int i, int j, int k, int ai[][], int ai1[][], int l) {
        if(rangeStart != null && i < rangeStart[k])
            i = rangeStart[k];
        if(rangeEnd != null && rangeEnd[k] < j)
            j = rangeEnd[k];
        // The bottom row can leave only along the second sequence, so state 1 is unreachable
        // there.
        int k1 = j - l;
        ai1[k1][0] = ai[k1][2] + gapOpen;
        ai1[k1][2] = ai[k1][2] + gapExtend;
        ai1[k1][1] = 0xe0000000;
        for(int i1 = j - 1; i1 >= i; i1--) {
            int ai2[] = ai1[i1 - l];
            int l1 = 0xe0000000;
            if(rangeStart == null || i1 + 1 <= rangeEnd[k] && rangeStart[k + 1] <= i1)
                l1 = ai[(i1 + 1) - l][0] + scorer.getScore(i1, k);
            int j1 = l1;
            if(rangeStart == null || i1 + 1 <= rangeEnd[k]) {
                int j2 = ai1[(i1 + 1) - l][1] + gapOpen;
                if(j2 > j1)
                    j1 = j2;
            }
            if(rangeStart == null || rangeStart[k + 1] <= i1) {
                int k2 = ai[i1 - l][2] + gapOpen;
                if(k2 > j1)
                    j1 = k2;
            }
            ai2[0] = j1;
            j1 = l1;
            if(rangeStart == null || i1 + 1 <= rangeEnd[k]) {
                int l2 = ai1[(i1 + 1) - l][1] + gapExtend;
                if(l2 > j1)
                    j1 = l2;
            }
            ai2[1] = j1;
            j1 = l1;
            if(rangeStart == null || rangeStart[k + 1] <= i1) {
                int i2 = ai[i1 - l][2] + gapExtend;
                if(i2 > j1)
                    j1 = i2;
            }
            ai2[2] = j1;
        }

    }

    @Override
    public int getBestState() {
        return bestState;
    }

    @Override
    public int getBestScore() {
        return bestScore;
    }

    @Override
    public int getStateCount() {
        return 3;
    }

    protected AlignmentScorer scorer;
    /**
     * gapOpen is added for the first step of a run, and gapExtend for each further step of the
     * same run.
     */
    protected int gapOpen;
    protected int gapExtend;
    /**
     * Set by computeAlignment and findSplitRow; only findSplitRow updates bestState.
     */
    protected int bestScore;
    protected int bestState;
    /**
     * Absolute row and column of each cell on the traced path, one entry per cell, so both arrays
     * have the same length.
     */
    protected int path1[];
    protected int path2[];
    /**
     * The passes swap these arrays' roles, so which one holds a result changes from call to call.
     */
    protected int dpCurrent[][];
    protected int dpPrevious[][];
    protected int dpNext[][];
    /**
     * Inclusive first and last allowed row per column of the second sequence. Both are null when
     * unconstrained, and setRanges always sets them together.
     */
    protected int rangeStart[];
    protected int rangeEnd[];
    // Score of unreachable states.
    protected static final int NEG_INF = 0xe0000000;
}
