/*
 * Computes one dynamic-programming cell at a time for a single-state pairwise aligner whose gap
 * cost comes from the subclass's getTransitionScore. The forward pass fills an upper row from the
 * lower row, and the backward pass fills a lower row from the upper row. Traceback repeats the
 * backward sums and follows the first move whose sum equals the stored cell. State type 0 is a
 * diagonal step that also adds the matcher score, 1 is a step along x and 2 is a step along y.
 */
package com.zalvevio.base.algo.alignment.pairwise.nice;

import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;

public abstract class LinearGapAligner extends AbstractAligner {
	public LinearGapAligner( Matcher matcher ){
		super( matcher );
	}

	protected abstract int getTransitionScore( int x, int y, int stateType );

	@Override
	protected void setEntryForward( int x, int y,
					int[][] lowerRow, int[][] upperRow, int offset,
					boolean doLowerLeft, boolean doLower, boolean doLeft ) {

		// If no move is enabled, the cell keeps this floor of -536870912, which is far below any
		// score the real moves produce.
		int best = -1 << 29;
		if ( doLowerLeft ) {
			// Diagonal move from (x-1, y-1): the transition plus the previous cell plus the match
			// score of that pair.
			int s = getTransitionScore( x - 1, y - 1, 0 );
			s += lowerRow[0][x - offset];
			s += matcher.getScore(x - 1, y - 1);
			if (s > best)
				best = s;
		}
		if ( doLeft ) {
			// Gap along x: comes from the cell at x-1 in the row being filled, so cells must be
			// filled left to right.
			int s = getTransitionScore( x - 1, y, 1 );
			s += upperRow[0][x - 1 - offset];
			if (s > best)
				best = s;
		}
		if ( doLower ) {
			// Gap along y: comes from the same x in the row below and adds no match score.
			int s = getTransitionScore( x, y - 1, 2 );
			s += lowerRow[0][x - offset];
			if (s > best)
				best = s;
		}
		upperRow[x - offset][0] = best;
	}

	@Override
	protected void setEntryBackward( int x, int y,
					int[][] upperRow, int[][] lowerRow, int offset,
					boolean doUpperRight, boolean doUpper, boolean doRight ) {

		int best = -1 << 29;
		// Mirrors the forward pass: the diagonal comes from x+1 in the upper row, and the match
		// score is taken at (x, y) itself.
		if ( doUpperRight ) {
			int s = upperRow[0][x + 1 - offset];
			s += matcher.getScore( x, y );
			s += getTransitionScore( x, y, 0 );
			if ( s > best )
				best = s;
		}
		if ( doRight ) {
			int s = lowerRow[0][x + 1 - offset];
			s += getTransitionScore( x, y, 1 );
			if ( s > best )
				best = s;
		}
		if ( doUpper ) {
			int s = upperRow[0][x - offset];
			s += getTransitionScore( x, y, 2 );
			if ( s > best )
				best = s;
		}
		lowerRow[x - offset][0] = best;
	}


	@Override
	protected StatePosition getNextPosition( StatePosition pos, int[][] upperRow, int[][] lowerRow, int offset, boolean doUpperRight, boolean doUpper, boolean doRight ) {
		// Ties go to the diagonal first, then right, then up; the returned state is always 0
		// because this aligner has only one.
		if (doUpperRight) {
			int s = upperRow[0][pos.x + 1 - offset];
			s += matcher.getScore(pos.x, pos.y);
			s += getTransitionScore(pos.x, pos.y, 0);
			if (s == lowerRow[0][pos.x - offset]) {
				return new StatePosition( pos.x + 1, pos.y + 1, 0 );
			}
		}
		if (doRight) {
			int s = lowerRow[0][pos.x + 1 - offset];
			s += getTransitionScore(pos.x, pos.y, 1);
			if (s == lowerRow[0][pos.x - offset]) {
				return new StatePosition( pos.x + 1, pos.y, 0 );
			}
		}
		if (doUpper) {
			int s = upperRow[0][pos.x - offset];
			s += getTransitionScore(pos.x, pos.y, 2);
			if (s == lowerRow[0][pos.x - offset]) {
				return new StatePosition( pos.x, pos.y + 1, 0 );
			}
		}
		// Null means no move reproduces the stored score.
		return null;
	}

	@Override
	public int getNumberOfStates() {
		return 1;
	}
}
