/*
 * Fills and traces back a one-state alignment table, where each cell keeps the best of three
 * steps: diagonal, y only, or x only. Subclasses give pairScore keyed by step kind in stateTo (0,
 * 1 or 2), and the diagonal step also adds the scorer's position score. fillScores and
 * fillScoresReverse build forward and reverse tables from the neighbouring column prevScores and
 * the column being filled. tracebackStep walks the reverse table.
 */
package com.zalvevio.base.algo.alignment;

public abstract class SingleStateAligner extends AbstractAligner {
	public SingleStateAligner(AlignmentScorer scorer) {
		super(scorer);
	}


	protected abstract int pairScore(int i, int j, int stateTo);

	@Override
	protected void fillScores(int y, int x, int[][] prevScores, int[][] scores, int offset, boolean match, boolean gap1, boolean gap2) {
		// A step whose flag is false is skipped. If all three flags are false, the cell keeps this
		// sentinel.
		int nextScore = -536870912; // stands for minus infinity

		if(match) {
			int candidate = pairScore(y-1, x-1, 0); // pair score
			candidate += prevScores[0][y - offset]; // previous score
			candidate += scorer.positionScore(y-1,x-1);
			if(candidate > nextScore)
				nextScore = candidate;
		}

		if(gap2) {
			int candidate = pairScore(y-1, x, 1) + scores[0][y-1-offset]; // previous score
			if(candidate > nextScore)
				nextScore = candidate;
		}

		if(gap1) {
			int candidate = pairScore(y, x-1, 2) + prevScores[0][y - offset];
			if(candidate > nextScore)
				nextScore = candidate;
		}

		scores[y-offset][0] = nextScore;
	}

	@Override
	protected void fillScoresReverse(int y, int x, int[][] prevScores, int[][] scores, int offset, boolean match, boolean gap1, boolean gap2) {
		int nextScore = -536870912; // stands for minus infinity

		if(match) {
			int candidate = prevScores[0][y + 1 - offset];
			candidate += scorer.positionScore(y, x) + pairScore(y, x, 0);
			if(candidate > nextScore)
				nextScore = candidate;
		}

		if(gap2) {
			int candidate = scores[0][y + 1 - offset] + pairScore(y, x, 1);
			if(candidate > nextScore)
				nextScore = candidate;
		}

		if(gap1) {
			int candidate = prevScores[0][y - offset] + pairScore(y, x, 2);
			if(candidate > nextScore)
				nextScore = candidate;
		}

		scores[y-offset][0] = nextScore;
	}


	@Override
	protected Cell2 tracebackStep(Cell2 c, int[][] prevScores, int[][] scores, int offset, boolean hasMatch, boolean hasGap1, boolean hasGap2) {
		int score = 0;
		// Steps are tried diagonal first, then y only, then x only, so the diagonal wins ties.
		// Null is returned when no allowed step reproduces the stored score.
		if(hasMatch) {
			score =	prevScores[0][c.row + 1 - offset];
			score += scorer.positionScore(c.row, c.column);
			score += pairScore(c.row, c.column, 0);
			if(score == scores[0][c.row-offset])
				return new Cell2(c.row+1, c.column+1, 0);
		}

		if(hasGap2) {
			score = scores[0][c.row + 1 - offset] + pairScore(c.row, c.column, 1);
			if(score == scores[0][c.row-offset])
				return new Cell2(c.row+1, c.column, 0);
		}

		if(hasGap1) {
			score = prevScores[0][c.row - offset] + pairScore(c.row, c.column, 2);
			if(score == scores[0][c.row-offset])
				return new Cell2(c.row, c.column+1, 0);
		}

		return null;
	}

	/**
	 * The tables need only one state slot, index 0.
	 */
	@Override
	public int stateCount() {
		return 1;
	}
}
