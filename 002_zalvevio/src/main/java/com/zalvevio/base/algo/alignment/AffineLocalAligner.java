/*
 * Replaces the parent's local forward row with one where the gap state stepping only the first
 * sequence (index 1) stays off along a row. It switches on once some cell's score could pay for
 * opening a gap. State 2 and the diagonal are combined first, and state 1 is merged into state 0
 * afterwards.
 */
package com.zalvevio.base.algo.alignment;

public class AffineLocalAligner extends LocalAligner {

    public AffineLocalAligner(AlignmentScorer scorer, int gapOpen, int gapExtend) {
        super(scorer, gapOpen, gapExtend);
    }

    @Override
    protected void localForwardRow(int start1, int end1, int i2, int[][] scoresIn, int[][] scoresOut) {
        int[] out;
        out = scoresOut[start1];
        out[0] = out[1] = out[2] = 0;
        // Gaps along the first sequence are only scored once a cell has exceeded the gap open cost
        boolean gapWidth1 = false;
        for (int i1 = start1+1; i1 <= end1; ++i1) {
            out = scoresOut[i1];
            
            int best = 0;
            best = Math.max(best, scoresIn[i1][0] + gapOpen);
            best = Math.max(best, scoresIn[i1][2] + gapExtend);
            out[2] = best;
            
            best = 0;
            best = Math.max(best, scoresIn[i1-1][0] + scoring.getScore(i1-1, i2-1));
            best = Math.max(best, out[2]);
            out[0] = best;
            
            if (gapWidth1) {
                best = 0;
                best = Math.max(best, scoresOut[i1-1][0] + gapOpen);
                best = Math.max(best, scoresOut[i1-1][1] + gapExtend);
                out[1] = best;
                out[0] = Math.max(out[0], out[1]);
            }
            else if (out[0] > -gapOpen) {
                gapWidth1 = true;
                out[1] = 0;
            }            
        }
    }
    
}
