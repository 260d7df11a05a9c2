/*
 * End-to-end alignment with affine gaps, keeping three scores per cell: 0 the best at the cell, 1
 * a gap run stepping only the first sequence, 2 a run stepping only the second. Rows indexed by
 * first-sequence position are built one second-sequence column at a time in two alternating
 * buffers, either forward from a start or backward from an end. findSplitRow adds both at a middle
 * column to choose a split, while computeAlignment fills a whole backward matrix and traces a path
 * through it. setFirstSequence sizes the buffers, and setBand reads both lengths.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.datatypes.bioinformatics.alignment.FixPoint;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AffineGapAligner implements AlignmentAlgorithm, ForwardDpView {
    
    /**
     * bestColumn holds a state index from 0 to 2, set by findSplitRow.
     */
    protected int bestScore;
    protected int bestColumn;
    /**
     * Absolute positions along the last traced path; entry k of both arrays belongs to the same
     * step.
     */
    protected int[] pathA;
    protected int[] pathB;
            
    protected AlignmentScorer scoring;
    
    protected int gapOpen, gapExtend;
    
    /**
     * Each buffer holds length1+1 rows of three scores; 1 and 2 swap as previous and current
     * column, and 3 keeps the forward half inside findSplitRow.
     */
    protected int[][] dpBuffer1, dpBuffer2, dpBuffer3;
    
    // Allowed range in the first sequence for each position of the second sequence; null when unbanded
    protected int[] bandStart = null, bandEnd = null;
    
    public AffineGapAligner(AlignmentScorer scoring, int gapOpen, int gapExtend) {
        this.scoring = scoring;
        this.gapOpen = gapOpen;
        this.gapExtend = gapExtend;
    }
    
    @Override
    public AlignmentScorer getScorer() {
        return scoring;
    }
    
    @Override
    public void setFirstSequence(Object seq) {
        scoring.setFirstSequence(seq);
        int length1 = scoring.getLength1();
        dpBuffer1 = new int[length1+1][3];
        dpBuffer2 = new int[length1+1][3];
        dpBuffer3 = new int[length1+1][3];
    }
    
    @Override
    public void setSecondSequence(Object seq) {
        scoring.setSecondSequence(seq);        
    }
    
    /**
     * Brackets the fix points with a zero point at the origin and a point at both sequence ends,
     * then fills limits for each pair of neighbours; null removes the band.
     */
    public void setBand(List<FixPoint> band) {
        
        if (band == null) {
            this.bandStart = null;
            this.bandEnd = null;
            return;
        }
        
        int length2 = scoring.getLength2();
        this.bandStart = new int[length2 + 1];
        this.bandEnd = new int[length2 + 1];
        
        FixPoint prev = new FixPoint(0, 0, 0, 0);
        for (FixPoint p : band) {
            fillBand(prev, p);
            prev = p;
        }
        
        fillBand(prev, new FixPoint(
                scoring.getLength1(), scoring.getLength1(), 
                scoring.getLength2(), scoring.getLength2()));
        
    }
    
    /**
     * Rows from a's second start to b's second end get b's first end as upper limit, and rows past
     * a's second end also get a's first start as lower limit. A row inside point p's own range is
     * thus bounded by the previous point's first start and, after the next call overwrites
     * bandEnd, by the next point's first end.
     */
    private void fillBand(FixPoint a, FixPoint b) {
        for (int i = a.secondStart; i <= b.secondEnd; ++i) {
            if (i > a.secondEnd) {
                bandStart[i] = a.firstStart;
            }
            bandEnd[i] = b.firstEnd;
        }
    }
    
    @Override
    public void computeAlignment(int start1, int start2, int startState, int end1, int end2, int endState) {
        // Indexed [i2-start2][i1-start1][state] by passing start1 as the shift; the end cell keeps
        // Java's zero fill, so every state there scores 0.
        int[][][] scores = new int[end2-start2+1][end1-start1+1][3];
        this.backwardInit(start1, end1, end2, scores[end2-start2], start1);
        for (int i2 = end2-1; i2 >= start2; --i2)
            this.backwardStep(start1, end1, i2, 
                    scores[i2+1-start2], scores[i2-start2], start1);
        
        int state = startState;
        bestScore = Integer.MIN_VALUE;
        // -1 picks the best start state, with ties keeping the lowest.
        if (startState != -1)
            bestScore = scores[0][0][state];
        else {
            for (int i = 0; i < 3; ++i) {
                int s = scores[0][0][i];
                if (s > bestScore) {
                    bestScore = s;
                    state = i;
                }
            }
        }
        
        List a = new ArrayList();
        List b = new ArrayList();
        
        int i = 0, j = 0;
        
        // Trace the path forward through the backward score matrix
        do {
            a.add(i+start1);
            b.add(j+start2);
            if (i == end1-start1 && j == end2-start2)
                break;
            // The diagonal is tried first and is taken when the stored score equals the diagonal
            // successor plus the pair score and both cells are in the band. This can hold in any
            // state, because each backward state includes the diagonal.
            if (i < end1-start1 && j < end2-start2 
                    && scores[j][i][state] == scores[j+1][i+1][0] 
                        + scoring.getScore(i+start1, j+start2)
                    && (bandStart == null || 
                        (bandStart[j+1+start2] <= i+start1 
                        && i+1+start1 <= bandEnd[j+start2]))) {
                ++i; ++j; state = 0;
            }
            else if (i < end1-start1 
                    && (bandStart == null || i + 1+start1 <= bandEnd[j+start2])
                    && (state == 0 && scores[j][i][state] == scores[j][i+1][1] + 
                            gapOpen
                    || state == 1 && scores[j][i][state] == scores[j][i+1][1] + 
                            gapExtend)) {
                // Chosen when the score matches opening (from state 0) or extending (in state 1) a
                // gap along the first sequence.
                ++i; state = 1;
            }
            else {
                // Otherwise the path steps along the second sequence without a score check.
                ++j; state = 2;
            }
        } while (true);
        
        // One pair is added per pass, so for n1 = end1-start1 and n2 = end2-start2 the path has
        // between max(n1,n2)+1 and n1+n2+1 entries.
        pathA = new int[a.size()];
        int k = 0;
        for (Iterator it = a.iterator(); it.hasNext();)
            pathA[k++] = (Integer) it.next();
        pathB = new int[b.size()];
        k = 0;
        for (Iterator it = b.iterator(); it.hasNext();)
            pathB[k++] = (Integer) it.next();        
    }    
    
    @Override
    public int[] getPath1() {
        return pathA;
    }
    
    @Override
    public int[] getPath2() {
        return pathB;
    }

    @Override
    public int findSplitRow(int start1, int start2, int startState, int end1, int end2, int endState, int mid2) {
        // Forward scores up to mid2 plus backward scores back to mid2 give, for each cell and
        // state, the best total of a path through it.
        int[][] scoresA = forwardRows(start1, start2, startState, end1, mid2);
        // Keep the forward result in dpBuffer3 and hand its old buffer back to the working pair
        if (scoresA == dpBuffer1)
            dpBuffer1 = dpBuffer3;
        else
            dpBuffer2 = dpBuffer3;
        dpBuffer3 = scoresA;
        int[][] scoresB = backwardRows(start1, mid2, end1, end2, endState);
        this.bestScore = Integer.MIN_VALUE;
        int bestMidColumn = -1;        
        // Only rows the band allows at mid2 are scanned, and strict > keeps the lowest row and
        // state on ties.
        int i1 = start1, i2 = end1;
        if (bandStart != null) {
            if (i1 < bandStart[mid2])
                i1 = bandStart[mid2];
            if (i2 > bandEnd[mid2])
                i2 = bandEnd[mid2];
        }
        for (int i = i1; i <= i2; ++i) {
            for (int j = 0; j < scoresA[i].length; ++ j) {
                int score = scoresA[i][j] + scoresB[i][j];
                if (score > bestScore) {
                    bestScore = score;
                    bestMidColumn = i;
                    bestColumn = j;
                }
            }
        }
        return bestMidColumn;
    }
    
    /**
     * Returns the buffer holding column mid2, because each pass advances i2 twice. For example,
     * mid2 = start2 gives dpBuffer1, start2+1 gives dpBuffer2, and start2+2 gives dpBuffer1 again.
     */
    protected int[][] forwardRows(int start1, int start2, int startState, int end1, int mid2) {
        this.initState(startState, dpBuffer1[start1]);
        this.forwardInit(start1, end1, start2, dpBuffer1);
        for (int i2 = start2+1; i2 <= mid2; ++i2) {
            this.forwardStep(start1, end1, i2, dpBuffer1, dpBuffer2);
            if (++i2 > mid2)
                return dpBuffer2;
            this.forwardStep(start1, end1, i2, dpBuffer2, dpBuffer1);
        }
        return dpBuffer1;       
    }
    
    /**
     * -1 lets the path start or end in any state at no cost; otherwise only the chosen state is
     * reachable.
     */
    protected void initState(int startState, int[] row) {
        if (startState == -1)
            row[0] = row[1] = row[2] = 0;
        else {
            row[0] = row[1] = row[2] = NEG_INFINITY;
            row[startState] = 0;
        }
    }
    
    /**
     * In the first column only first-sequence steps exist: cell start1+1 opens or extends a gap,
     * later cells extend it, and state 0 copies state 1. Expects end1 > start1 and ignores the
     * band.
     */
    protected void forwardInit(int start1, int end1, int i2, int[][] scores) {
        int best = Math.max(scores[start1][0] + gapOpen, 
                scores[start1][1] + gapExtend);
        scores[start1+1][1] = scores[start1+1][0] = best;
        scores[start1+1][2] = NEG_INFINITY;
        for (int i1 = start1+2; i1 <= end1; ++i1) {
            scores[i1][1] = scores[i1-1][1] + gapExtend;
            scores[i1][0] = scores[i1][1];
            scores[i1][2] = NEG_INFINITY;
        }        
    }
    
    /**
     * Column i2 comes from column i2-1 clipped to the band: state 1 from the row above in this
     * column, state 2 from the same row before, and state 0 from the best of these and the
     * diagonal.
     */
    protected void forwardStep(int start1, int end1, int i2, int[][] scoresIn, int[][] scoresOut) {
        if (bandStart != null && start1 < bandStart[i2])
            start1 = bandStart[i2];
        if (bandEnd != null && bandEnd[i2] < end1)
            end1 = bandEnd[i2];
        int best = 0;
        // At the band's first row nothing lies above, so only a second-sequence step arrives and
        // state 1 is unreachable.
        best = Math.max(scoresIn[start1][0] + gapOpen, scoresIn[start1][2] + gapExtend);
        scoresOut[start1][2] = best;
        scoresOut[start1][0] = best;
        scoresOut[start1][1] = NEG_INFINITY;
        for (int i1 = start1+1; i1 <= end1; ++i1) {
            best = Math.max(scoresOut[i1-1][0] + gapOpen, 
                    scoresOut[i1-1][1] + gapExtend);
            scoresOut[i1][1] = best;
            best = Math.max(scoresIn[i1][0] + gapOpen,
                    scoresIn[i1][2] + gapExtend);
            scoresOut[i1][2] = best;
            best = scoresIn[i1-1][0] + scoring.getScore(i1-1, i2-1);
            best = Math.max(best, scoresOut[i1][1]);
            best = Math.max(best, scoresOut[i1][2]);
            scoresOut[i1][0] = best;
        }
        
    }
    
    /**
     * Mirror of forwardRows from end2 back to start2 with absolute row indexes (shift 0); returns
     * the buffer holding column start2.
     */
    protected int[][] backwardRows(int start1, int start2, int end1, int end2, int endState) {
        this.initState(endState, dpBuffer1[end1]);
        this.backwardInit(start1, end1, end2, dpBuffer1, 0);
        for (int i2 = end2-1; i2 >= start2; --i2) {
            this.backwardStep(start1, end1, i2, dpBuffer1, dpBuffer2, 0);
            if (--i2 < start2)
                return dpBuffer2;
            this.backwardStep(start1, end1, i2, dpBuffer2, dpBuffer1, 0);
        }
        return dpBuffer1;
        
    }
    
    /**
     * Only first-sequence steps remain in the last column, so state 0 opens into the next row's
     * state 1 and state 1 extends it. The end1 row must already be set.
     */
    protected void backwardInit(int start1, int end1, int i2, int[][] scores, int start1ToZero) {
        for (int i1 = end1-1; i1 >= start1; --i1) {
            scores[i1-start1ToZero][0] = scores[i1-start1ToZero+1][1] + gapOpen;
            scores[i1-start1ToZero][1] = scores[i1-start1ToZero+1][1] + gapExtend;
            scores[i1-start1ToZero][2] = NEG_INFINITY;            
        }
    }
    
    /**
     * Each cell holds the best score from there to the end. State 0 may go diagonal or open either
     * gap, while states 1 and 2 only extend their own gap or leave it diagonally.
     */
    protected void backwardStep(int start1, int end1, int i2, int[][] scoresIn, int[][] scoresOut, int start1ToZero) {
        if (bandStart != null && start1 < bandStart[i2])
            start1 = bandStart[i2];
        if (bandEnd != null && bandEnd[i2] < end1)
            end1 = bandEnd[i2];
        // The last row can only move along the second sequence, so state 1 cannot continue there.
        scoresOut[end1-start1ToZero][0] = scoresIn[end1-start1ToZero][2] + gapOpen;
        scoresOut[end1-start1ToZero][2] = scoresIn[end1-start1ToZero][2] + gapExtend;
        scoresOut[end1-start1ToZero][1] = NEG_INFINITY;
        for (int i1 = end1 - 1; i1 >= start1; --i1) {
            int diag = scoresIn[i1+1-start1ToZero][0] + scoring.getScore(i1, i2);
            int best = diag;
            best = Math.max(scoresOut[i1+1-start1ToZero][1] + gapOpen, best);
            best = Math.max(scoresIn[i1-start1ToZero][2] + gapOpen, best);
            scoresOut[i1-start1ToZero][0] = best;
            best = Math.max(scoresOut[i1+1-start1ToZero][1] + gapExtend, diag);
            scoresOut[i1-start1ToZero][1] = best;
            best = Math.max(scoresIn[i1-start1ToZero][2] + gapExtend, 
                diag);
            scoresOut[i1-start1ToZero][2] = best;            
        }
        
    }
    
    @Override
    public int getBestState() {
        return bestColumn;
    }
    
    @Override
    public int getBestScore() {
        return bestScore;
    }
    
    @Override
    public int getStateCount() {
        return 3;
    }
    
    // Score for unreachable states
    protected static final int NEG_INFINITY = -0x20000000;
    
}
