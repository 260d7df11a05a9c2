package com.zalvevio.base.algo.alignment.pairwise.local;

import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;

/**
 * This extends the FastLocalAffineGapAligner with an extra fast implementation of
 * the forward method by exploiting the fact that we perform local alignment. 
 * That allows simple tricks like skipping the DELETE row while traversing
 * the row as long as the match score is too low for a deletion to pay off.
 */
public class ExtraFastLocalAffineGapAligner extends FastLocalAffineGapAligner {
	/**
	 * Create a new LowLevelAligner
	 * @param matcher
	 * @param gapFirstScore negative number
	 * @param gapExtensionScore negative number
	 */
	public ExtraFastLocalAffineGapAligner(Matcher matcher, int gapFirstScore, int gapExtensionScore) {
		super(matcher, gapFirstScore, gapExtensionScore);
	}
	
	
	
	/**
	 * A tricky move method that takes advantage of the fact that the score in the DELETE
	 * row grows only from deletions (negative score) that are on top of alignment positions. That makes it 
	 * unnecessary to maintain and compute values of the row 1 until the element in row 0 exceeds
	 * the gap opening penalty; from then on the DELETE row is computed for the rest of the row.
	 */
	@Override
	protected void forwardMoveRowLocal(int startX, int endX, int dstY, int [][] srcRow, int [][] dstRow) {
		dstRow[startX][0] = 0;
		dstRow[startX][1] = 0;
		dstRow[startX][2] = 0;
		// DELETE stays 0 while every cell to its left scores at most -gapFirstScore. With
		// gapFirstScore -10, a left score of 10 gives 10 - 10 = 0, which the floor at 0 gives
		// anyway. Until then entry[1] is not written and keeps old values. Forward rows read only
		// [0] and [2] of the previous row.
		boolean deletePossible = false;
		for (int x = startX+1; x <= endX; x++) {
			int [] dstEntry = dstRow[x];
			// INSERT
			int best = 0;
			int s =srcRow[x][0] + gapFirstScore;
			if (s > best)
				best = s;
			s =srcRow[x][2] + gapExtensionScore;
			if (s > best)
				best = s;	
			dstEntry[2] = best;
			
			// STOPMATCH
			best = 0;
			s =srcRow[x-1][0] + matcher.getScore(x-1, dstY-1);
			if (s > best)
				best = s;
			s = dstEntry[2];
			if (s > best)
				best = s;
			dstEntry[0] = best;
			
			// Only do the DELETE row when we need it
			if (deletePossible) {
				best = 0;
				s =dstRow[x-1][0] + gapFirstScore;
				if (s > best)
					best = s;
				s =dstRow[x-1][1] + gapExtensionScore;
				if (s > best)
					best = s;
				dstEntry[1] = best;
				if (dstEntry[1] > dstEntry[0])
					dstEntry[0] = dstEntry[1];
			} else if (dstEntry[0] > -gapFirstScore){
				deletePossible = true;
				// This cell's own DELETE value is exactly 0, because its left neighbour was still
				// at or below the threshold. From the next cell on, DELETE is computed in full.
				dstEntry[1] = 0;
			}
		}
	}
}
