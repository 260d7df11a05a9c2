package com.zalvevio.base.algo.alignment.pairwise.nice;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.base.algo.alignment.pairwise.fast.LowLevelAligner;
import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Abstract superclass for pairwise alignment algorithms.
 *
 */
public abstract class AbstractAligner extends AbstractProgressMeasurable implements LowLevelAligner {
	
	/** Score for the optimal state at the optimal cell. */
	protected int optimalScore;
	/** X coordinate for the optimal cell. */
	protected int optimalXCoordinate;
	/** Y coordinate for the optimal cell. */
	protected int optimalYCoordinate;
	/** The optimal state. */
	protected int optimalState;
	/** The matcher to use during alignment. */
	protected Matcher matcher;
	/** An array containing the x coordinates of the result alignment. */
	private int[] xCoordinates;
	/** An array containing the y coordinates of the result alignment. */
	private int[] yCoordinates;
	
	/** Constant for state representing a match. */
	protected static final int STATE_MATCH = 0;
	/** Constant for state representing a gap in the alignment (deletion in 
	 * sequence 1). */
	protected static final int STATE_DELETE = 1;
	/** Constant for state representing a gap in the alignment (insertion in
	 * sequence 2). */
	protected static final int STATE_INSERT = 2;
	
	/** For each y, the smallest x allowed by the fixpoints. */
	private int[] fixPointStartX = null;
	/** For each y, the largest x allowed by the fixpoints. */
	private int[] fixPointEndX = null;

	/**
	 * The score of the alignment in a cell can be Integer.MIN_VALUE which means that 
	 * it cannot be part of an alignment. This might be true only in certain states, e.g.
	 * the gap closing states in GapCostAligner. However - it is necessary to restrict the size
	 * of the value since it can be summed several times. Instead this value is used.
	 * -536870912 has a nice binary representation.
	 */
	protected static final int MINUS_A_LOT = -536870912;
	
	
	/**
	 * Constructor.
	 * @param matcher the Matcher to base the Aligner on. The matcher
	 * contain the scores for matching the respective positions in the 
	 * alignment.
	 */
	public AbstractAligner(Matcher matcher) {
		this.matcher = matcher;
	}
	
	@Override
	public Matcher getMatcher() {
		return matcher;
	}
	
	@Override
	public void setSequenceOne(Object sequence) {
		matcher.setSequenceOne(sequence);		
	}
	
	
	@Override
	public void setSequenceTwo(Object sequence) {
		matcher.setSequenceTwo(sequence);	
	}

	/**
	 * Sets the fixpoints for this Aligner.
	 *
	 */
	public void setFixPoints(List<FixPoint> fixPoints) {
		if(fixPoints == null) {
			fixPointStartX = null;
			fixPointEndX = null;
			return;
		}
		
		// The limits are indexed by y from 0 to lengthTwo inclusive, one entry per row.
		int len = matcher.getLengthTwo();
		
		fixPointStartX = new int[len+1];
		fixPointEndX = new int[len+1];
		
		// The origin is used as the fixpoint before the first one, so rows from 0 get limits too.
		// Each call links only two neighbouring fixpoints, so the list must be in order along both
		// sequences.
		FixPoint lastFix = new FixPoint(0, 0, 0, 0);
		
		Iterator<FixPoint> i = fixPoints.iterator();
		while(i.hasNext()) {
			FixPoint fixPoint = (FixPoint) i.next();
			setFixPointLimits(lastFix, fixPoint);
			lastFix = fixPoint;
		}
		
		// A closing fixpoint built from the two sequence lengths bounds the rows after the last
		// fixpoint.
		setFixPointLimits(lastFix, new FixPoint(matcher.getLengthOne(), matcher.getLengthOne(),
				matcher.getLengthTwo(), matcher.getLengthTwo()));
	}
	
	
	
	/**
	 * Writes limits for rows fp1.minPosition2 to fp2.maxPosition2. The end x of each row becomes
	 * fp2.maxPosition1. The start x is written only for rows past fp1, so rows inside fp1 keep the
	 * start from the previous call while their end is overwritten. Example: if fp1 covers rows 5-6
	 * with min x 10 and fp2 covers row 9 with max x 20, rows 5..9 get end 20 and rows 7..9 get
	 * start 10.
	 */
	private void setFixPointLimits(FixPoint fp1, FixPoint fp2) {
		for(int i=fp1.minPosition2; i<=fp2.maxPosition2; i++) {
			if(i > fp1.maxPosition2)
				fixPointStartX[i] = fp1.minPosition1;
			fixPointEndX[i] = fp2.maxPosition1;
		}
	}
	
	/**
	 * Returns an array to hold the alignment scores as the algorithm runs. For each state
	 * there is an array with the given length.
	 */
	private int[][] getRow(int length) {
		// There is one score array per state, all of the same length.
		int[][] row = new int[getNumberOfStates()][];
		for(int i=0; i<getNumberOfStates(); i++) {
			row[i] = new int[length];
		}
		return row;	
	}
	
	
	/**
	 * Calculates one entry during the score calculations.
	 * If lower, left or lowerLeft does not exist the corresponding boolean should be false.
	 * @param x the x position for the entry.
	 * @param y the entry for the entry.
	 * @param lowerRow array containing scores in the row in the lower position.
	 * @param upperRow array containing scores in the row in the upper position. This row is
	 * expected to be modified.
	 * @param offset the offset for the current row.
	 * @param doLowerLeft true if the lower left position should be used.
	 * @param doLower true if the lower position should be used.
	 * @param doLeft true if the left position should be used.
	 */ 
	protected abstract void setEntryForward(int x, int y, int[][] lowerRow, int[][] upperRow,
			int offset, boolean doLowerLeft, boolean doLower, boolean doLeft);
	
	/**
	 * Calculates one entry during the score calculations.
	 * @param x the x position for the entry.
	 * @param y the entry for the entry.
	 * @param upperRow array containing scores in the row in the upper position.
	 * @param lowerRow array containing scores in the row in the lower position. This row is
	 * expected to be modified.
	 * @param offset the offset for the current row.
	 * @param doUpperRight true if the upper right position should be used.
	 * @param doUpper true if the upper position should be used.
	 * @param doRight true if the right position should be used.
	 */ 
	protected abstract void setEntryBackward(int x, int y, int[][] upperRow, int[][] lowerRow,
			int offset, boolean doUpperRight, boolean doUpper, boolean doRight);
	
	
	/**
	 * Returns the next best position during backtracking.
	 * @param pos the position which is being evaluated.
	 * @param upperRow array containing scores in the row in the upper position.
	 * @param lowerRow array containing scores in the row in the lower position.
	 * @param offset the offset for the current row.
	 * @param doUpperRight true if the upper right position should be used.
	 * @param doUpper true if the upper position should be used.
	 * @param doRight true if the right position should be used.
	 */ 
	protected abstract StatePosition getNextPosition(StatePosition pos, int[][] upperRow, int[][] lowerRow, int offset,
			boolean doUpperRight, boolean doUpper, boolean doRight);
	
	/** 
	 * Returns the number of states in the Aligner.
	 * @return the number of states in the Aligner.
	 */
	@Override
	abstract public int getNumberOfStates();

	
	@Override
	public int calculateOptimalX(int startX, int startY, int startState, int endX, int endY,
			int endState, int centerY) {
		
		// This reset makes the best split found at centerY always get recorded below.
		optimalScore = Integer.MIN_VALUE;
		
		// Calculate forward
		int[][] forwardRow = forwardCalc(startX, startY, startState, endX, centerY, 0.0, 0.5);
		
		// forwardCalc returns null when stopped, so the rows must not be used after a stop.
		if(shouldStop())
			return Integer.MIN_VALUE;
		
		// Calculate backward
		int[][] backwardRow = backwardCalc(startX, centerY, endX, endY, endState, 0.5, 1.0);
		
		if(shouldStop())
			return Integer.MIN_VALUE;
		
		// Find max value, i.e. the value of the optimal alignment
		int bestScore = Integer.MIN_VALUE;
		int bestXCoordinate = 0;
		int bestState = 0;
		
		// Columns outside the fixpoint limits at centerY are never written and keep the array's
		// initial 0, which could beat real negative scores. The search is therefore limited to the
		// band.
		if(fixPointStartX != null) {
			if(startX < fixPointStartX[centerY])
				startX = fixPointStartX[centerY];
			if(endX > fixPointEndX[centerY])
				endX = fixPointEndX[centerY];
		}
		
		for(int i=startX; i<=endX; i++) {
			for(int j=0; j<forwardRow.length; j++) {
				// Both rows describe centerY: the forward score of reaching the cell in state j
				// plus the backward score of leaving it in j. Strict > keeps the smallest x and
				// state on ties.
				int total = forwardRow[j][i] + backwardRow[j][i];
				if(total > bestScore) {
					bestScore = total;
					bestXCoordinate = i;
					bestState = j;
				}
			}
		}
		
		if(bestScore >= optimalScore) {
			optimalScore = bestScore;
			optimalState = bestState;
			optimalXCoordinate = bestXCoordinate;
			optimalYCoordinate = centerY;
		}
		
		return optimalXCoordinate;
	}
	
	
	
	/**
	 * Computes the forward scores row by row, starting at startX, startY and
	 * ending at endY. Scores from startX to endX are computed. Returns the last row.
	 */
	private int[][] forwardCalc(int startX, int startY, int startState, int endX, int endY, 
			double progressStart, double progressEnd) {
		// Two rows of lengthOne+1 entries, indexed by absolute x (offset 0), are reused
		// alternately.
		int[][] rowA = getRow(matcher.getLengthOne() + 1);
		int[][] rowB = getRow(matcher.getLengthOne() + 1);
		
		// The start cell is seeded and the first row is filled with no source row. ignoreFirst
		// keeps the seeded cell from being overwritten.
		setFirstEntry(startState, rowA, startX);
		forwardMoveRow(startX, endX, startY, null, rowA, 0, true);
		
		if(shouldStop())
			return null;
		
		// Progress is the fraction of rows from startY to endY that is done, scaled into
		// [progressStart, progressEnd]. With 0.0..0.5 and 10 rows, the first row gives 0.05.
		setProgress(progressStart + (progressEnd - progressStart)*1/(endY - startY + 1));
		
		// Each pass fills two rows, swapping the roles of rowA and rowB instead of copying. The
		// return picks whichever row was written last, and startY == endY returns rowA.
		for(int i=startY+1; i<=endY; i++) {
			forwardMoveRow(startX, endX, i, rowA, rowB, 0, false);
			
			setProgress(progressStart + (progressEnd - progressStart)*(i - startY + 1.0)/(endY - startY + 1));
			if(shouldStop())
				return null;
			
			if(++i > endY)
				return rowB;
			forwardMoveRow(startX, endX, i, rowB, rowA, 0, false);
			
			setProgress(progressStart + (progressEnd - progressStart)*(i - startY + 1.0)/(endY - startY + 1));
			if(shouldStop())
				return null;
		}
		return rowA;
	}
	
	
	/**
	 * Moves down one row filling in the destination row.
	 * @param startX the first position along x we are interested in.
	 * @param endX the last position along x we are interested in.
	 * @param dstY the number of the destination row.
	 * @param srcRow the source row. The values in this row is used to calculate the values 
	 * in the destination row.
	 * @param dstRow the destination row.
	 * @param offset the offset subtracted from x when indexing the rows.
	 * @param ignoreFirst true if the entry at startX should be skipped.
	 */
	protected void forwardMoveRow(int startX, int endX, int dstY, int[][] srcRow, 
			int[][] dstRow, int offset, boolean ignoreFirst) {
		
		// originalStartX is the rectangle's left edge. Cells left of it are never used as
		// neighbours, even when the fixpoint band moves startX.
		int originalStartX = startX;
		if(fixPointStartX != null) {
			if(startX < fixPointStartX[dstY])
				startX = fixPointStartX[dstY];
		}
		
		if(fixPointEndX != null) {
			if(fixPointEndX[dstY] < endX)
				endX = fixPointEndX[dstY];
		}
		
		for(int x=startX ; x<=endX; x++) {
			if(x == originalStartX && ignoreFirst)
				continue;
			
			boolean doLowerLeft = false;
			boolean doLower = false;
			boolean doLeft = false;
			
			// srcRow is null only for the first row, so dstY-1 is read only when a source row
			// exists. fixPointStartX and fixPointEndX are always set together, which is why only
			// one of them is tested for null.
			if(x > originalStartX && srcRow != null) {
				if(fixPointStartX == null || (x <= fixPointEndX[dstY-1] && fixPointStartX[dstY] <= (x-1)))
					doLowerLeft = true;
			}
			
			if(srcRow != null) {
				if(fixPointStartX == null || x <= fixPointEndX[dstY-1])
					doLower = true;
			}
			
			if(x > originalStartX) {
				if(fixPointStartX == null || fixPointStartX[dstY] <= (x-1)) {
					doLeft = true;
				}
			}
			setEntryForward(x, dstY, srcRow, dstRow, offset, doLowerLeft, doLower, doLeft);
		}
	}
	
	/**
	 * Calculates the scores row by row backwards, starting in endX, endY and ending in
	 * row startY. Only one endState is supported (or -1 for any state). Returns the last
	 * row calculated.
	 */
	private int[][] backwardCalc(int startX, int startY, int endX, int endY, int endState, 
			double progressStart, double progressEnd) {
		
		// This mirrors forwardCalc: the row is seeded at endX and rows are filled from endY down
		// to startY.
		int[][] rowA = getRow(matcher.getLengthOne() + 1);
		int[][] rowB = getRow(matcher.getLengthOne() + 1);
		
		setFirstEntry(endState, rowA, endX);
		backwardMoveRow(startX, endX, endY, null, rowA, 0, true);
		
		setProgress(progressStart + (progressEnd - progressStart)*1/(endY - startY + 1));
		if(shouldStop())
			return null;
		
		for(int i=endY-1; i>=startY; i--) {
			backwardMoveRow(startX, endX, i, rowA, rowB, 0, false);
			
			setProgress(progressStart + (progressEnd - progressStart)*(endY - i + 1.0)/(endY - startY + 1));
			if(shouldStop())
				return null;
			
			if(--i < startY)
				return rowB;
			backwardMoveRow(startX, endX, i, rowB, rowA, 0, false);
			
			setProgress(progressStart + (progressEnd - progressStart)*(endY - i + 1.0)/(endY - startY + 1));
			if(shouldStop())
				return null;
		}
		return rowA;
	}
	
	
	/**
	 * Moves one row up filling in the destination row.
	 * @param startX the first position along x we are interested in.
	 * @param endX the last position along x we are interested in.
	 * @param dstY the number of the destination row.
	 * @param srcRow the source row. The values in this row is used to calculate the values 
	 * in the destination row.
	 * @param dstRow the destination row.
	 * @param offset the offset subtracted from x when indexing the rows.
	 * @param ignoreFirst true if the entry at endX should be skipped.
	 */
	protected void backwardMoveRow(int startX, int endX, int dstY, int[][] srcRow, 
			int[][] dstRow, int offset, boolean ignoreFirst) {
		
		// originalEndX is the rectangle's right edge. Cells right of it are never used as
		// neighbours.
		int originalEndX = endX;
		if(fixPointStartX != null) {
			if(startX < fixPointStartX[dstY])
				startX = fixPointStartX[dstY];
 		}
		
		if(fixPointEndX != null) {
			if(fixPointEndX[dstY] < endX)
				endX = fixPointEndX[dstY];
		}
		
		// The sweep runs right to left because a cell reads its right neighbour in the same row,
		// which must already be filled.
		for(int x=endX; x>=startX; x--) {
				if(x == originalEndX && ignoreFirst)
					continue;

				// Decide what to do at this entry
				boolean doUpperRight = false;
				boolean doUpper = false;
				boolean doRight = false;
								
				// dstY+1 is read only when a source row exists, so the top row never indexes past
				// the limits.
				if(x < originalEndX && srcRow != null) {
					if(fixPointStartX == null || ((x+1) <= fixPointEndX[dstY] && fixPointStartX[dstY+1] <= x))
						doUpperRight = true;
				}
				
				if(srcRow != null) {
					if(fixPointStartX == null || fixPointStartX[dstY + 1] <= x)
						doUpper = true;
				}
				
				if(x < originalEndX) {
					if(fixPointStartX == null || (x+1) <= fixPointEndX[dstY]) {
						doRight = true;
					}
				}
				
				setEntryBackward(x, dstY, srcRow, dstRow, offset, doUpperRight, doUpper, doRight);
		}
	}

	
	/**
	 * Calculates the optimal alignment for the rectangle delimited by startX, startY and
	 * endX, endY. All rows are kept in memory and the optimal path is then followed from
	 * the start point.
	 */
	@Override
	public void calculateAlignment(int startX, int startY, int startState, int endX,
			int endY, int endState) {
		
		// All rows are kept, which needs (endY-startY+1) x states x (endX-startX+1) ints. For
		// example, 1001 rows, 3 states and 501 columns need about 1.5 million ints. Entries are
		// indexed by y-startY and x-startX.
		int[][][] row = new int[endY - startY + 1][][];
		
		for(int i=startY; i<=endY; i++)
			row[i-startY] = getRow(endX - startX + 1);
		
		// The end cell has local index endX-startX because this method passes offset startX.
		setFirstEntry(endState, row[endY-startY], endX - startX);
		backwardMoveRow(startX, endX, endY, null, row[endY-startY], startX, true);
		
		setProgress(1.0/(endY - startY + 1));
		if(shouldStop())
			return;
	
		for(int i=endY-1; i>=startY; i--) {
			backwardMoveRow(startX, endX, i, row[i+1-startY], row[i-startY], startX, false);
			
			setProgress((endY - i + 1.0)/(endY - startY + 1));
			if(shouldStop())
				return;
		}
		
		
		// Find start point
		optimalScore = Integer.MIN_VALUE;
		// row[0][state][0] is the cell (startX, startY). A startState of -1 picks the best state,
		// with ties going to the lowest state.
		int bestState = startState;
		if(startState == -1) {
			for(int i=0; i<getNumberOfStates(); i++) {
				int s = row[0][i][0];
				if(s > optimalScore) {
					optimalScore = s;
					bestState = i;
				}
			}
		} else {
			optimalScore = row[0][bestState][0];
		}
		
		// Follow the optimal path
		ArrayList<StatePosition> posList = new ArrayList<StatePosition>();
		
		StatePosition currentPos = new StatePosition(startX, startY, bestState);
		int x, y;
		// Each step raises x, y or both by one. The path therefore has between max(dx,dy)+1 and
		// dx+dy+1 positions, including both ends.
		while(true) {
			x = currentPos.x;
			y = currentPos.y;
			posList.add(currentPos);
			
			// Check if we have an optimal path
			if(x == endX && y == endY)
				break;
				
			boolean doUpperRight = false;
			boolean doUpper = false;
			boolean doRight = false;
			
			int[][] upperRow = null;	// To make the compiler happy
			int[][] lowerRow = row[y-startY];
			
			if(x <endX && y < endY) {
				if(fixPointStartX == null || (fixPointStartX[y+1] <= x && (x+1) <= fixPointEndX[y]))
					doUpperRight = true;
			}
			
			if(y < endY) {
				if(fixPointStartX == null || fixPointStartX[y+1] <= x)
					doUpper = true;
			}
			
			if(x < endX) {
				if(fixPointStartX == null || (x+1) <= fixPointEndX[y])
					doRight = true;
			}
			
			// At y == endY there is no upper row, and row[y+1-startY] would be out of range.
			if(doUpper || doUpperRight)
				upperRow = row[y + 1 - startY];
			
			currentPos = getNextPosition(currentPos, upperRow, lowerRow, startX, doUpperRight, doUpper, doRight);
		}
		
		// The coordinates are absolute, one entry per visited cell.
		xCoordinates = new int[posList.size()];
		yCoordinates = new int[posList.size()];
		
		int p = 0;
		Iterator<StatePosition> i = posList.iterator();
		while(i.hasNext()) {
			StatePosition pos = (StatePosition) i.next();
			xCoordinates[p] = pos.x;
			yCoordinates[p] = pos.y;
			p++;
		}
	}
	
	/**
	 * Sets the first entry in a row. That means that the DP algorithm will start calculating
	 * from this entry. Specify the state -1 to allow for starting in any state.
	 * @param state the state one starts in in the first entry.
	 * @param row the row to set the entry in.
	 * @param position the position in the row to set the entry in.
	 */
	protected void setFirstEntry(int state, int[][] row, int position) {
		// State -1 gives every state a score of 0 at the start cell.
		if(state == -1) {
			// We can start in any state
			for(int i=0; i<row.length; i++) {
				row[i][position] = 0;
			}
		} else {
			// Start in designated state
			
			for(int i=0; i<row.length; i++) {
				// MINUS_A_LOT is used instead of Integer.MIN_VALUE so that adding scores to it
				// later does not wrap around to a large positive value.
				row[i][position] = MINUS_A_LOT;
			}
			row[state][position] = 0;
		}
	}
	
	@Override
	public int[] getXCoordinates() {
		return xCoordinates;
	}

	@Override
	public int[] getYCoordinates() {
		return yCoordinates;
	}

	/** 
	 * The optimal state for the last call to calculateOptimalX.
	 */
	@Override
	public int getOptimalState() {
		return optimalState;
	}
	
	@Override
	public int getOptimalScore() {
		return optimalScore;
	}
	
	protected class StatePosition {
		public int x;
		public int y;
		public int state;
		
		public StatePosition(int x, int y, int state) {
			this.x = x;
			this.y = y;
			this.state = state;
		}
		
		@Override
		public String toString() {
			return x + " " + y + " " + state;
		}
	}
	
}
