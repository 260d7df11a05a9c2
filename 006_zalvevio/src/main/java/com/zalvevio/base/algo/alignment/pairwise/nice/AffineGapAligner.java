package com.zalvevio.base.algo.alignment.pairwise.nice;

import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;

/**
 * Superclass used for affine gap aligners.
 */
public abstract class AffineGapAligner extends AbstractAligner {

	public AffineGapAligner(Matcher matcher) {
		super(matcher);
	}

	/**
	 * Returns the transition scores between two states. The transition positions are the
	 * previous position p=(x,y) and the current position c=(x+1,y+1).
	 * @param state1 the previous state.
	 * @param state2 the current state.
	 * @return the transition score.
	 */
	protected abstract int getTransitionScore(int x, int y, int state1, int state2);
	
	/**
	 * Returns the state type for a statenumber. Values returned are STATE_MATCH, STATE_DELETE
	 * and STATE_INSERT. 
	 */
	protected abstract int getStateType(int state);
	
	
	/**
	 * For each destination state this takes the maximum over source states of the predecessor
	 * score plus the transition scored at the predecessor. Match comes from (x-1,y-1), insert from
	 * (x,y-1), and delete from (x-1,y) in the row being filled, so cells must be filled left to
	 * right.
	 */
	@Override
	protected void setEntryForward(final int x, final int y, final int[][] lowerRow, final int[][] upperRow, final int offset, final boolean doLowerLeft, 
			final boolean doLower, final boolean doLeft) {
		
		int matchScore = Integer.MIN_VALUE;
		
		for(int dstState = 0; dstState < getNumberOfStates(); dstState++) {
			int st = getStateType(dstState);
			
			// Because best starts at MINUS_A_LOT, the maximum never drops below it. A cell with no
			// usable neighbour stays at MINUS_A_LOT.
			int best = MINUS_A_LOT;
			
			// Find the best score over all previous states
			for(int srcState = 0; srcState<getNumberOfStates(); srcState++) {
				int s = 0;
				
				if(st == STATE_MATCH && doLowerLeft) {
					s += getTransitionScore(x - 1, y - 1, srcState, dstState);
					s += lowerRow[srcState][x - 1 - offset];
				} else if(st == STATE_DELETE && doLeft) {
					s += getTransitionScore(x - 1, y, srcState, dstState);
					s += upperRow[srcState][x - 1 - offset];
				} else if(st == STATE_INSERT && doLower) {
					s += getTransitionScore(x, y-1, srcState, dstState);
					s += lowerRow[srcState][x - offset];
				} else {
					continue;
				}
				if(s > best) {
					best = s;
				}
			}
			
			// The match score is the same for every source state, so it is fetched once per cell
			// and added after the maximum.
			if (st == STATE_MATCH && doLowerLeft) {
				if(matchScore == Integer.MIN_VALUE) {
					matchScore = matcher.getScore(x-1, y-1);
				}
				best += matchScore;
			}
			
			upperRow[dstState][x - offset] = best;
		}
	}
	
	
	@Override
	protected void setEntryBackward(final int x, final int y, final int[][] upperRow, 
			final int[][] lowerRow, final int offset, final boolean doUpperRight, 
			final boolean doUpper, final boolean doRight) {
		
		int matchScore = Integer.MIN_VALUE;
		
		// This computes the score of leaving (x,y) in srcState. The transition and match scores
		// are taken at (x,y). Delete reads x+1 of the row being filled, so the sweep must run
		// right to left.
		for(int srcState = 0; srcState < getNumberOfStates(); srcState++) {
			
			int best = MINUS_A_LOT;
			
			for(int dstState = 0; dstState<getNumberOfStates(); dstState++) {
				int s = getTransitionScore(x, y, srcState, dstState);
				
				int st = getStateType(dstState);
				
				if(st == STATE_MATCH && doUpperRight) {
					s += upperRow[dstState][x + 1 - offset];
					
					if(matchScore == Integer.MIN_VALUE) {
						matchScore = matcher.getScore(x, y);
					}
					
					s += matchScore;
				} else if(st == STATE_DELETE && doRight) {
					s += lowerRow[dstState][x + 1- offset];
				} else if(st == STATE_INSERT && doUpper) {
					// Note that this is upperRow for insert. This is correct since
					// the best score is placed according to the state fulfilling the
					// transition. For match and delete the best path is placed 
					// according to the entry for the destination state.
					s += upperRow[dstState][x - offset];
				} else {
					continue;
				}
				
				if(s > best)
					best = s;
			}
			
			lowerRow[srcState][x - offset] = best;
		}
	}
	
	
	@Override
	protected AbstractAligner.StatePosition getNextPosition(
			final AbstractAligner.StatePosition pos, final int[][] upperRow, final int[][] lowerRow, final int offset,
			final boolean doUpperRight, final boolean doUpper, final boolean doRight) {
		
		// Check which entry yielded the current best score
		
		int srcState = pos.state;
		
			
		// Each successor is recomputed exactly as setEntryBackward does, and the first whose sum
		// equals the stored score is returned. The equality holds only while both methods use
		// identical arithmetic, so they must change together. Ties go to the lowest state number,
		// and null is returned if nothing matches.
		for(int dstState = 0; dstState < getNumberOfStates(); dstState++) {		
			int s = getTransitionScore(pos.x, pos.y, srcState, dstState);
			
			int st = getStateType(dstState);
			
			// Check which transition leads from the current state with the current
			// state having the correct score
				
			if(st == STATE_MATCH && doUpperRight) {
				s += upperRow[dstState][pos.x + 1 - offset];
				s += matcher.getScore(pos.x, pos.y);
				
				if(s == lowerRow[srcState][pos.x-offset]) {
					return new AbstractAligner.StatePosition(pos.x + 1, pos.y + 1, dstState);
				}
			} else if(st == STATE_DELETE && doRight) {
				s += lowerRow[dstState][pos.x + 1 - offset];
				
				if(s == lowerRow[srcState][pos.x-offset]) {
					return new AbstractAligner.StatePosition(pos.x + 1, pos.y, dstState);
				}
			} else if(st == STATE_INSERT && doUpper) {
				s += upperRow[dstState][pos.x - offset];
				
				if(s == lowerRow[srcState][pos.x-offset]) {
					return new AbstractAligner.StatePosition(pos.x, pos.y + 1, dstState);
				}
			}
		}
		
		return null;
	}
}
