/*
 * Computes local affine-gap alignment scores row by row over a rectangle of the score matrix,
 * keeping only two row buffers, rowA and rowB, which it inherits together with the gap scores,
 * matcher and optimalScore. calulateForward zeroes the startY row and then derives each later row
 * from the previous one, and calulateBackward does the same from endY toward startY. After each
 * row, the best entry-0 score and its position are recorded for getOptimalX and getOptimalY.
 */
package com.zalvevio.base.algo.alignment.pairwise.local;

import com.zalvevio.base.algo.alignment.pairwise.fast.FastAffineGapAligner;
import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;

public class FastLocalAffineGapAligner extends FastAffineGapAligner implements
LowLevelLocalAligner {
	
	
	
	/**
	 * Create a new LowLevelAligner
	 * @param matcher
	 * @param gapFirstScore negative number
	 * @param gapExtensionScore negative number
	 */
	public FastLocalAffineGapAligner(Matcher matcher, int gapFirstScore, int gapExtensionScore) {
		super(matcher, gapFirstScore, gapExtensionScore);
	}
	

	/**
	 * Set by setOptimal or setOptimalBackward to the cell holding optimalScore.
	 */
	protected int optimalX, optimalY;
	

	@Override
	public int calulateForward(int startX, int startY, int endX, int endY) {
		 // First row...
		forwardFillRowLocal(startX, endX, startY, rowA);
		
		optimalScore = Integer.MIN_VALUE;
		setOptimal(startX, endX, startY, rowA);
		
		// Two rows are computed per pass so that rowA and rowB alternate as source and
		// destination, and the check below stops after an odd number of rows.
		for (int i = startY+1; i <= endY; i++) {
			forwardMoveRowLocal(startX, endX, i, rowA, rowB);
			setOptimal(startX, endX, i, rowB);
			i++;
			
			if (i > endY)
				return optimalScore;
			
			forwardMoveRowLocal(startX, endX, i, rowB, rowA);
			setOptimal(startX, endX, i, rowA);
		}
		
		return optimalScore;
	}


	/**
	 * A strict comparison keeps the first cell, lowest x in the earliest row, among equal best
	 * scores.
	 */
	protected void setOptimal(int startX, int endX, int y, int[][] row) {
		for (int i = startX; i <= endX; i++)
			if (row[i][0] > optimalScore) {
				optimalScore = row[i][0];
				optimalX = i;
				optimalY = y;
			}
	}

	
	/**
	 * Initialize a row in a local alignment by setting all values to 0
	 */
	protected void forwardFillRowLocal(int startX, int endX, int dstY, int[][] dstRow) {
		for (int x = startX; x <= endX; x++) {
			int [] entry = dstRow[x];
			entry[0] = 0;
			entry[1] = 0;
			entry[2] = 0;
		}
	}
		

	protected void forwardMoveRowLocal(int startX, int endX, int dstY, int [][] srcRow, int [][] dstRow) {
		// When the inherited fix-point arrays are set, the row is limited to its window before the
		// boundary cell is zeroed.
		if (fixPointStartX != null && startX < fixPointStartX[dstY])
			startX = fixPointStartX[dstY];	
		if (fixPointEndX != null && fixPointEndX[dstY] < endX)
			endX = fixPointEndX[dstY];	
		dstRow[startX][0] = 0;
		dstRow[startX][1] = 0;
		dstRow[startX][2] = 0;
		for (int x = startX+1; x <= endX; x++) {
			int [] dstEntry = dstRow[x];
			// DELETE 
			int best = 0;
			// A horizontal gap is opened from the left neighbour's best score or extended from its
			// gap score. For example, with -10 and -1, scores 25 and 20 give 19.
			int s = dstRow[x-1][0] + gapFirstScore;
			if (s > best)
				best = s;
			s = dstRow[x-1][1] + gapExtensionScore;
			if (s > best)
				best = s;
			dstEntry[1] = best;
			
			// INSERT
			best = 0;
			// A vertical gap is opened or extended from the same x in the previous row.
			s =  srcRow[x][0] + gapFirstScore;
			if (s > best)
				best = s;	
			s = srcRow[x][2] + gapExtensionScore;
			if (s > best)
				best = s;	
			dstEntry[2] = best;

			best = 0;
			// The diagonal step adds the matcher score for x-1 and dstY-1. Entry 0 then becomes
			// the largest of this score, both gaps and 0, which keeps local scores non-negative.
			s =srcRow[x-1][0] + matcher.getScore(x-1, dstY-1);
			if (s > best)
				best = s;	
			s = dstEntry[1];
			if (s > best)
				best = s;
			s = dstEntry[2];
			if (s > best)
				best = s;
			dstEntry[0] = best;
		}
	}
	

	@Override
	public int calulateBackward(int startX, int startY, int endX, int endY) {
		 // First row...
		backwardFillRowLocal(startX, endX, endY, rowA);
		
		optimalScore = Integer.MIN_VALUE;
		setOptimalBackward(startX, endX, endY, rowA);
		
		// The backward pass walks rows from endY-1 down to startY, two per pass.
		for (int i = endY-1; i >= startY; i--) {
			backwardMoveRowLocal(startX, endX, i, rowA, rowB);
			setOptimalBackward(startX, endX, i, rowB);
			i--;
			
			if (i < startY)
				return optimalScore;
			
			backwardMoveRowLocal(startX, endX, i, rowB, rowA);
			setOptimalBackward(startX, endX, i, rowA);
		}
		
		return optimalScore;
	}


	protected void setOptimalBackward(int startX, int endX, int y, int[][] row) {
		// Scanning from endX downward makes ties resolve to the highest x.
		for (int i = endX; i >= startX; i--)
			if (row[i][0] > optimalScore) {
				optimalScore = row[i][0];
				optimalX = i;
				optimalY = y;
			}
	}

	protected void backwardFillRowLocal(int startX, int endX, int dstY, int[][] dstRow) {
		forwardFillRowLocal(startX, endX, dstY, dstRow);
	}
		

	/**
	 * The backward version is basically identical to the forward except that
	 * we work from the other ends...
	 */
	protected void backwardMoveRowLocal(int startX, int endX, int dstY, int [][] srcRow, int [][] dstRow) {
		if (fixPointStartX != null && startX < fixPointStartX[dstY])
			startX = fixPointStartX[dstY];	
		if (fixPointEndX != null && fixPointEndX[dstY] < endX)
			endX = fixPointEndX[dstY];	
		// The rightmost cell is the zero boundary, and the loop moves leftward from it.
		dstRow[endX][0] = 0;
		dstRow[endX][1] = 0;
		dstRow[endX][2] = 0;
		for (int x = endX -1; x >= startX; x--) {
			int [] dstEntry = dstRow[x];
			
			// STOPMATCH
			int srcMatchScore =srcRow[x+1][0] + matcher.getScore(x, dstY);
			// Flooring the diagonal score at 0 lets an alignment start here.
			if (srcMatchScore < 0)
				srcMatchScore = 0;
				
			int best = srcMatchScore;
			
			// DELETE 
			int s = dstRow[x+1][1] + gapFirstScore;
			// Entry 0 may open a gap at gapFirstScore from the right neighbour in this row or from
			// the same x in the next row. Entries 1 and 2 continue those gaps at
			// gapExtensionScore.
			if (s > best)
				best = s;
			
			// Insert
			s = srcRow[x][2] + gapFirstScore;
			if (s > best)
				best = s;
			dstEntry[0] = best;
			best = srcMatchScore;
			s = dstRow[x+1][1] + gapExtensionScore;
			if (s > best)
				best = s;
			dstEntry[1] = best;
			best = srcMatchScore;
			s = srcRow[x][2] + gapExtensionScore;
			if (s > best)
				best = s;
			dstEntry[2] = best;
		}
	}



	/**
	 * Returns the x coordinate of the optimal match.
	 */
	@Override
	public int getOptimalX() {
		return optimalX;
	}


	@Override
	public int getOptimalY() {
		return optimalY;
	}
	


}
