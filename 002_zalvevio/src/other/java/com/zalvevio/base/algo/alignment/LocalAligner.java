/*
 * Local alignment scans over the same three-state rows, with every score floored at 0 so an
 * alignment may begin at any cell. scanForward walks columns from start2 up to end2 and
 * scanBackward from end2 down to start2, alternating dpBuffer1 and dpBuffer2. After each column a
 * record method updates bestScore and the cell where it occurred, read back through getMaxRow and
 * getMaxColumn. setFirstSequence must have sized the buffers.
 */
package com.zalvevio.base.algo.alignment;

public class LocalAligner extends AffineGapAligner implements LocalAlignmentAlgorithm {

    /**
     * Row in the first sequence and column in the second of the best cell from the last scan.
     */
    protected int bestRow, bestEndColumn;
    
    public LocalAligner(AlignmentScorer scorer, int gapOpen, int gapExtend) {
        super(scorer, gapOpen, gapExtend);
    }
    
    @Override
    public int scanForward(int start1, int start2, int end1, int end2) {
        // The zeroed start column is recorded first, so bestScore becomes 0 at row start1, column
        // start2 before any row is computed.
        this.clearRow(start1, end1, start2, dpBuffer1);
        this.bestScore = Integer.MIN_VALUE;
        this.recordMaxForward(start1, end1, start2, dpBuffer1);
        for (int i2 = start2+1; i2 <= end2; ++i2) {
            this.localForwardRow(start1, end1, i2, dpBuffer1, dpBuffer2);
            this.recordMaxForward(start1, end1, i2, dpBuffer2);
            // i2 advances twice per pass; when the second step passes end2 the scan returns early.
            if (++i2 > end2)
                return bestScore;
            this.localForwardRow(start1, end1, i2, dpBuffer2, dpBuffer1);
            this.recordMaxForward(start1, end1, i2, dpBuffer1);
        }
        return bestScore;
    }
    
    /**
     * Strict > keeps the first maximum, the lowest row in the earliest column.
     */
    protected void recordMaxForward(int i1, int i1End, int i2, int[][] row) {
        for (int j = i1; j <= i1End; ++j) {
            if (row[j][0] > bestScore) {
                bestScore = row[j][0];
                bestRow = j;
                bestEndColumn = i2;
            }
        }
    }
    
    protected void clearRow(int i1, int i1End, int i2, int[][] row) {
        for (int j = i1; j <= i1End; ++j) {
            row[j][0] = row[j][1] = row[j][2] = 0;
        }
    }
    
    /**
     * Uses the parent's forwardStep recurrences with each state also floored at 0; the band's
     * first row is zero, acting as a fresh start.
     */
    protected void localForwardRow(int start1, int end1, int i2,
            int[][] scoresIn, int[][] scoresOut) {
        if (bandStart != null && start1 < bandStart[i2])
            start1 = bandStart[i2];
        if (bandEnd != null && bandEnd[i2] < end1)
            end1 = bandEnd[i2];
        int[] out;
        out = scoresOut[start1];
        out[0] = out[1] = out[2] = 0;
        for (int i1 = start1+1; i1 <= end1; ++i1) {
            out = scoresOut[i1];
            int best = 0;
            best = Math.max(best, scoresOut[i1-1][0] + gapOpen);
            best = Math.max(best, scoresOut[i1-1][1] + gapExtend);
            out[1] = best;
            best = 0;
            best = Math.max(best, scoresIn[i1][0] + gapOpen);
            best = Math.max(best, scoresIn[i1][2] + gapExtend);
            out[2] = best;
            best = 0;
            best = Math.max(best, scoresIn[i1-1][0] + scoring.getScore(i1-1, i2-1));
            best = Math.max(best, out[1]);
            best = Math.max(best, out[2]);
            out[0] = best;
        }
    }
    
    @Override
    public int scanBackward(int start1, int start2, int end1, int end2) {
        clearRowBackward(start1, end1, end2, dpBuffer1);
        this.bestScore = Integer.MIN_VALUE;
        this.recordMaxBackward(start1, end1, end2, dpBuffer1);
        for (int i2 = end2-1; i2 >= start2; --i2) {
            this.localBackwardRow(start1, end1, i2, dpBuffer1, dpBuffer2);
            this.recordMaxBackward(start1, end1, i2, dpBuffer2);
            if (--i2 < start2)
                return bestScore;
            this.localBackwardRow(start1, end1, i2, dpBuffer2, dpBuffer1);
            this.recordMaxBackward(start1, end1, i2, dpBuffer1);
            
        }
        return bestScore;        
    }
    
    /**
     * Rows are scanned downward, so ties keep the highest row in the column nearest end2.
     */
    protected void recordMaxBackward(int i1, int i1End, int i2, int[][] row) {
        for (int j = i1End; j >= i1; --j) {
            if (row[j][0] > bestScore) {
                bestScore = row[j][0];
                bestRow = j;
                bestEndColumn = i2;
            }
        }
    }
    
    protected void clearRowBackward(int i1, int i1End, int i2, int[][] row) {
        clearRow(i1, i1End, i2, row);
    }
    
    /**
     * Backward counterpart: the diagonal is floored at 0 and feeds all three states, so no state
     * drops below 0. State 0 may also open either gap, and states 1 and 2 extend their own.
     */
    protected void localBackwardRow(int start1, int end1, int i2,
            int[][] scoresIn, int[][] scoresOut) {
        if (bandStart != null && start1 < bandStart[i2])
            start1 = bandStart[i2];
        if (bandEnd != null && bandEnd[i2] < end1)
            end1 = bandEnd[i2];
        int[] out;
        out = scoresOut[start1];
        out[0] = out[1] = out[2] = 0;        
        for (int i1 = end1 - 1; i1 >= start1; --i1) {
            out = scoresOut[i1];
            int diag = scoresIn[i1+1][0] + scoring.getScore(i1, i2);
            if (diag < 0)
                diag = 0;
            int best = diag;
            best = Math.max(best, scoresOut[i1+1][1] + gapOpen);
            best = Math.max(best, scoresIn[i1][2] + gapOpen);
            out[0] = best;
            out[1] = Math.max(diag, scoresOut[i1+1][1] + gapExtend);
            out[2] = Math.max(diag, scoresIn[i1][2] + gapExtend);
        }        
    }
    
    @Override
    public int getMaxRow() {
        return bestRow;
    } 
    
    @Override
    public int getMaxColumn() {
        return bestEndColumn;
    }
        
}
