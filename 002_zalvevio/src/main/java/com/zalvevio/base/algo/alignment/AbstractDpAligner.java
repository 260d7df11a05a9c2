/*
 * Fills one column of a multi-state dynamic-programming alignment table, both forwards and in
 * reverse, and steps back through the reverse tables one cell at a time. Subclasses supply
 * stateCount, the transition score pairScore, and stateOf, which maps each state to its step kind:
 * 0 for diagonal, 1 for y only, 2 for x only. Tables are indexed [state][row - offset]. prevScores
 * holds the neighbouring column and scores the column being filled, so rows must be filled in
 * order (ascending forwards, descending in reverse) because gap steps read the adjacent row of the
 * same column.
 */
package com.zalvevio.base.algo.alignment;

public abstract class AbstractDpAligner extends AbstractAligner {
	protected abstract int pairScore(int i, int j, int stateFrom, int stateTo);
	protected abstract int stateOf(int state);

	public AbstractDpAligner(AlignmentScorer scorer) {
		super(scorer);
	}


	@Override
	protected void fillScores(int y, int x, int[][] prevScores, int[][] scores, int offset, boolean match, boolean gap1, boolean gap2) {
		int nextScore;
		int pos = Integer.MIN_VALUE; // position score for these two indices

		for(int u = 0; u < stateCount(); u++) {
			// -536870912 is -2^29. A state with no allowed step keeps this value, and because it
			// is far from Integer.MIN_VALUE, later negative additions do not wrap around.
			int best = -536870912; // stands for minus infinity

			for(int v = 0; v < stateCount(); v++) {
				nextScore = 0;

				if(stateOf(u) == 0 && match) { // match
					nextScore += pairScore(y-1, x-1, v, u); // pair
					nextScore += prevScores[v][y-1-offset]; // previous score
				} else if(stateOf(u) == 1 && gap2) { // gap
					nextScore += pairScore(y-1, x, v, u);
					nextScore += scores[v][y-1-offset];
				} else if(stateOf(u) == 2 && gap1) { // gap
					nextScore += pairScore(y, x-1, v, u);
					nextScore += prevScores[v][y-offset];
				} else
					continue;

				// Only a strictly greater value replaces best, so ties keep the first source
				// state: candidates 1, 3, 3 leave best 3 from the second v.
				if(nextScore > best)
					best = nextScore;
			}

			// The position score does not depend on v, so it is added once after the maximum is
			// found. It is fetched at most once per cell and shared by every diagonal state.
			if(stateOf(u) == 0 && match) { // add position score once
				if(pos == Integer.MIN_VALUE) // compute score on demand
					pos = scorer.positionScore(y-1, x-1); // position

				best += pos; // add position score
			}

			scores[u][y-offset] = best;
		}
	}


	@Override
	protected void fillScoresReverse(int y, int x, int[][] prevScores, int[][] scores, int offset, boolean match, boolean gap1, boolean gap2) {
		int nextScore;
		int pos = Integer.MIN_VALUE; // position score for these two indices

		for(int u = 0; u < stateCount(); u++) {
			int best = -536870912; // stands for minus infinity

			for(int v = 0; v < stateCount(); v++) {
				// Going backwards, v is the state entered after u, so the transition is scored
				// from u to v, and the position score belongs to the diagonal successor.
				nextScore = pairScore(y, x, u, v); // pair score

				if(stateOf(v) == 0 && match) {
					nextScore += prevScores[v][y+1-offset]; // add previous score
					if(pos == Integer.MIN_VALUE)
						pos = scorer.positionScore(y, x); // position

					nextScore += pos; // position score
				} else if(stateOf(v) == 1 && gap2) { // gap
					nextScore += scores[v][y+1-offset]; // previous score
				} else if(stateOf(v) == 2 && gap1) { // gap
					nextScore += prevScores[v][y-offset]; // previous score
				} else
					continue;

				if(nextScore > best)
					best = nextScore;
			}

			scores[u][y-offset] = best;
		}
	}


	@Override
	protected Cell2 tracebackStep(Cell2 c, int[][] prevScores, int[][] scores, int offset, boolean hasMatch, boolean hasGap1, boolean hasGap2) {
		int score = 0, score2 = 0;
		int v = c.state;

		// Tries each successor state u in order and returns the first whose reverse recurrence
		// reproduces the stored score of state v, moving to the row and column that step leads to.
		// It returns null when no allowed step matches.
		for(int u = 0; u < stateCount(); u++) {
			score = pairScore(c.row, c.column, v, u);

			if(stateOf(u) == 0 && hasMatch) {
				score += prevScores[u][c.row+1-offset]; // add previous score
				score += scorer.positionScore(c.row, c.column); // position score
				score2 = scores[v][c.row-offset];
				if(score == score2)
					return new Cell2(c.row+1, c.column+1, u);
			} else if(stateOf(u) == 1 && hasGap2) {
				score += scores[u][c.row+1-offset];
				score2 = scores[v][c.row-offset];
				if(score == score2)
					return new Cell2(c.row+1, c.column, u);
			} else if(stateOf(u) == 2 && hasGap1) {
				score += prevScores[u][c.row-offset];
				score2 = scores[v][c.row-offset];
				if(score == score2)
					return new Cell2(c.row, c.column+1, u);
			}

		}

		return null;
	}
}
