/*
 * Computes local affine-gap alignment scores over a rectangle of the score matrix, but only inside
 * a per-row x window given by the inherited fixPointStartX and fixPointEndX arrays when these are
 * set. The calculate methods zero one row, then alternate rowA and rowB as source and destination
 * while the move methods derive each row from the previous one. After each row, the best entry-0
 * score and its coordinates are recorded in optimalScore, optimalX and optimalY. In each row
 * entry, index 0 holds the best score, 1 a horizontal gap within the row and 2 a vertical gap
 * between rows, all floored at 0.
 */
package com.zalvevio.base.algo.alignment.pairwise.local;

import com.zalvevio.base.algo.alignment.pairwise.fast.FastFixPointAffineGapAligner;
import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;

/**
 * See FastLocalAffineGapAligner but assume that there are required start- and endpoints
 * compressed into the fixPointStartX and fixPointEndX to restrict the access...
 */


public class FastFixPointLocalAffineGapAligner extends FastFixPointAffineGapAligner implements
LowLevelLocalAligner {
	
	
	
	/**
	 * Create a new LowLevelAligner
	 * @param matcher
	 * @param gapFirstScore negative number
	 * @param gapExtensionScore negative number
	 */
	public FastFixPointLocalAffineGapAligner(Matcher matcher, int gapFirstScore, int gapExtensionScore) {
		super(matcher, gapFirstScore, gapExtensionScore);
	}
	

	/**
	 * Position of the best score found by the last calulateForward or calulateBackward.
	 */
	protected int optimalX, optimalY;
	

	@Override
	public int calulateForward(int startX, int startY, int endX, int endY) {
		 // First row...
		forwardFillRowLocal(startX, endX, startY, rowA);
		
		// Starting below any possible score makes the first cell scanned the optimum, even when
		// every score is 0.
		optimalScore = Integer.MIN_VALUE;
		setOptimal(startX, endX, startY, rowA);
		
		for (int i = startY+1; i <= endY; i++) {
			forwardMoveRowLocal(startX, endX, i, rowA, rowB);
			setOptimal(startX, endX, i, rowB);
			// Each pass computes two rows so rowA and rowB swap roles without copying, and the
			// check below ends an odd count. Example: startY 0, endY 3 computes rows 1 and 2, then
			// row 3, and returns at i = 4.
			i++;
			
			if (i > endY)
				return optimalScore;
			
			forwardMoveRowLocal(startX, endX, i, rowB, rowA);
			setOptimal(startX, endX, i, rowA);
		}
		
		return optimalScore;
	}


	protected void setOptimal(int startX, int endX, int y, int[][] row) {
		// Only the cells inside row y's window are scanned, because cells outside it were not
		// written for this row. The strict comparison keeps the lowest x among equal scores.
		if (fixPointStartX != null && startX < fixPointStartX[y])
			startX = fixPointStartX[y];	
		if (fixPointEndX != null && fixPointEndX[y] < endX)
			endX = fixPointEndX[y];	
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
		if (fixPointStartX != null && startX < fixPointStartX[dstY])
			startX = fixPointStartX[dstY];	
		if (fixPointEndX != null && fixPointEndX[dstY] < endX)
			endX = fixPointEndX[dstY];	
		for (int x = startX; x <= endX; x++) {
			int [] entry = dstRow[x];
			entry[0] = 0;
			entry[1] = 0;
			entry[2] = 0;
		}
	}
		

	protected void forwardMoveRowLocal(int startX, int endX, int dstY, int [][] srcRow, int [][] dstRow) {
		if (fixPointStartX != null && startX < fixPointStartX[dstY])
			startX = fixPointStartX[dstY];	
		if (fixPointEndX != null && fixPointEndX[dstY] < endX)
			endX = fixPointEndX[dstY];	
		// The first cell of the window is an all-zero left boundary, so the loop starts one cell
		// later.
		dstRow[startX][0] = 0;
		dstRow[startX][1] = 0;
		dstRow[startX][2] = 0;
		
		
		
		for (int x = startX+1; x <= endX; x++) {
			int [] dstEntry = dstRow[x];
			// DELETE 
			int best = 0;
			// Example: with gapFirstScore -10, gapExtensionScore -1 and left-neighbour scores 25
			// and 20, this gives max(0, 15, 19) = 19.
			if (fixPointStartX == null || fixPointStartX[dstY] <= x-1/*inside match*/) {
				int s =dstRow[x-1][0] + gapFirstScore;
				if (s > best)
					best = s;
				s =dstRow[x-1][1] + gapExtensionScore;
				if (s > best)
					best = s;
			}
			dstEntry[1] = best;
			
			// INSERT
			best = 0;
			// The previous row is read only up to its own window end, because cells past
			// fixPointEndX[dstY-1] were not computed for it. The null test covers only
			// fixPointStartX, so fixPointEndX is read whenever fixPointStartX is set.
			if (fixPointStartX == null || x <= fixPointEndX[dstY-1]/*inside match*/) {
				int s =srcRow[x][0] + gapFirstScore;
				if (s > best)
					best = s;	
				s =srcRow[x][2] + gapExtensionScore;
				if (s > best)
					best = s;	
			}
			dstEntry[2] = best;

			
			best = 0;
			// The diagonal step adds the matcher score at x-1 and dstY-1, and it must pass both
			// window conditions.
			if (fixPointStartX == null || (fixPointStartX[dstY] <= x-1/*inside match*/ && x <= fixPointEndX[dstY-1]/*inside match*/)) {
				int s =srcRow[x-1][0] + matcher.getScore(x-1, dstY-1);
				if (s > best)
					best = s;	
			}
		
			int s = dstEntry[1];
			if (s > best)
				best = s;
			s = dstEntry[2];
			if (s > best)
				best = s;
			// Entry 0 is the largest of the diagonal score, the two gap scores and 0.
			dstEntry[0] = best;
		}
	}
	

	@Override
	public int calulateBackward(int startX, int startY, int endX, int endY) {
		 // First row...
		backwardFillRowLocal(startX, endX, endY, rowA);
		
		optimalScore = Integer.MIN_VALUE;
		setOptimalBackward(startX, endX, endY, rowA);
		
		// Rows run from endY-1 down to startY, two per pass, in the same way as the forward loop.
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
		if (fixPointStartX != null && startX < fixPointStartX[y])
			startX = fixPointStartX[y];	
		if (fixPointEndX != null && fixPointEndX[y] < endX)
			endX = fixPointEndX[y];	
		// Scanning downward from endX makes ties resolve to the highest x.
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
		// Here the last cell of the window is the all-zero boundary, and the loop walks leftward.
		dstRow[endX][0] = 0;
		dstRow[endX][1] = 0;
		dstRow[endX][2] = 0;
		
		for (int x = endX -1; x >= startX; x--) {
			int [] dstEntry = dstRow[x];
			
			// STOPMATCH
			int srcMatchScore = 0;
			// The diagonal score adds the matcher score at x and dstY to the next row's best at
			// x+1, floored at 0. It is used only when x+1 is inside this row's window and x is
			// inside the next row's window.
			if (fixPointStartX == null || (x+1 <= fixPointEndX[dstY] && fixPointStartX[dstY+1]/*inside match*/ <= x)) {
				srcMatchScore =srcRow[x+1][0] + matcher.getScore(x, dstY);
				if (srcMatchScore < 0)
					srcMatchScore = 0;
			}
				
			int best = srcMatchScore;
			
			// DELETE 
			if (fixPointStartX == null || x+1 <= fixPointEndX[dstY]/*inside match*/) {
				int s =dstRow[x+1][1] + gapFirstScore;
				if (s > best)
					best = s;
			}
			
			// Insert
			if (fixPointStartX == null || fixPointStartX[dstY+1] <= x/*inside match*/) {
				int s =srcRow[x][2] + gapFirstScore;
				if (s > best)
					best = s;
			}
			// Entry 0 may open a gap at gapFirstScore. Entries 1 and 2 below continue a gap at
			// gapExtensionScore, and all three start from the diagonal score.
			dstEntry[0] = best;

			best = srcMatchScore;
			if (fixPointStartX == null || x+1 <= fixPointEndX[dstY]/*inside match*/) {
				int s =dstRow[x+1][1] + gapExtensionScore;
				if (s > best)
					best = s;
			}
			dstEntry[1] = best;
			
			best = srcMatchScore;
			if (fixPointStartX == null || fixPointStartX[dstY+1] <= x/*inside match*/) {
				int s =srcRow[x][2] + gapExtensionScore;
				if (s > best)
					best = s;	
			}
			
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
