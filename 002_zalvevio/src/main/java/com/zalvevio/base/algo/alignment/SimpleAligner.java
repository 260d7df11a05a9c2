package com.zalvevio.base.algo.alignment;

/**
 * Aligner with three states that scores staying in a state and moving between states with constant scores.
 */

public class SimpleAligner extends AbstractDpAligner {
	protected int mismatchScore, matchScore;

	/**
	 * Constructs an instance of the aligner.
	 * @param scorer The {@link AlignmentScorer} to use
	 * @param mismathScore Score for moving between different states
	 * @param matchScore Score for staying in the same state
	 * 
	 * @see AlignmentScorer
	 */
	public SimpleAligner(AlignmentScorer scorer, int mismathScore, int matchScore) {
		super(scorer);

		this.mismatchScore = mismathScore;
		this.matchScore = matchScore;
	}

	/**
	 * @return The AlignmentScorer used by this aligner.
	 */
	@Override
	public AlignmentScorer getScorer() {
		return this.scorer;
	}

	/**
	 * Compute the score of moving from stateFrom to stateTo at a position.
	 */
	@Override
	protected int pairScore(int ix1, int ix2, int stateFrom, int stateTo) {
		int score = 0;

		if(stateTo == 0)
			score += 0; // pair score
		else if(stateFrom == stateTo) // match
			score += matchScore;
		else // mismatch
			score += mismatchScore;

		return score;
	}

	/**
	 * @return The state itself: 0 for a diagonal step, 1 for a step in the first index only, 2 for a step in the second index only.
	 * @see #stateCount()
	 */
	@Override
	protected int stateOf(int state) {
		return state;
	}

	/**
	 * @return Number of states for this aligner
	 */
	@Override
	public int stateCount() {
		return 3;
	}
}
