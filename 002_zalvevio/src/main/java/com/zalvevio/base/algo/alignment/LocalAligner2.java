package com.zalvevio.base.algo.alignment;

/**
 * Local aligner: scores are clipped at 0 in each step, and the highest score is kept
 * together with its row, column and state. It cannot be used for computing an alignment.
 */
public class LocalAligner2 extends SimpleAligner implements ScoreTotalProvider {

	/**
	 * Constucts a local aligner.
	 * @param scorer The scorer to use
	 * @param mismathScore score for mismatch
	 * @param matchScore score for match
	 * @see SimpleAligner#SimpleAligner(AlignmentScorer, int, int)
	 */
	public LocalAligner2(AlignmentScorer scorer, int mismathScore, int matchScore) {
		super(scorer, mismathScore, matchScore);
	}

	@Override
	protected void fillScores(int y1, int y2, int u, int[][] prevScores, int[][] scores, int offset, boolean full) {
		super.fillScores(y1, y2, u, prevScores, scores, offset, full);

		// update best
		for(int y = y1; y <= y2; y++)
			for(int v = 0; v < stateCount(); v++) {
				if(scores[y][v] > bestScore) {
					bestScore = scores[y][v];
					bestColumn = v;
					bestRow = y;
					bestState = u;
				}
			}
	}

	@Override
	protected void fillScoresReverse(int y1, int y2, int u, int[][] prevScores, int[][] scores, int offset, boolean full) {
		super.fillScoresReverse(y1, y2, u, prevScores, scores, offset, full);

		// update best
		for(int y = y1; y <= y2; y++)
			for(int v = 0; v < stateCount(); v++) {
				if(scores[y][v] > bestScore) {
					bestScore = scores[y][v];
					bestColumn = v;
					bestRow = y;
					bestState = u;
				}
			}
	}

	@Override
	public void computeAlignment(int i1, int i2, int j1, int j2, int fromState, int toState) {
		throw new IllegalArgumentException("A local aligner should not be used for calculating an alignment");
	}

	@Override
	protected void fillColumn(int y, int[][] scores, int offset) {
		// the column is always filled for position -1
		super.fillColumn(-1, scores, offset);
	}

	@Override
	protected void fillScores(int y, int x, int[][] prevScores, int[][] scores, int offset, boolean match, boolean gap1, boolean gap2) {
		super.fillScores(y, x, prevScores, scores, offset, match, gap1, gap2);

		// clip the score at 0
		for(int i = 0; i < stateCount(); i++)
			if(scores[y - offset][i] < 0)
				scores[y - offset][i] = 0;
	}

	@Override
	protected void fillScoresReverse(int y, int x, int[][] prevScores, int[][] scores, int offset, boolean match, boolean gap1, boolean gap2) {
		super.fillScoresReverse(y, x, prevScores, scores, offset, match, gap1, gap2);

		// clip the score at 0
		for(int i = 0; i < stateCount(); i++)
			if(scores[y][i] < 0)
				scores[y][i] = 0;
	}

	@Override
	public int computeTotal() {
		return bestState;

	}
}
