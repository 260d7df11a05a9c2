package com.zalvevio.base.algo.alignment;

/**
 * Aligner with five states, where states 1 and 3 are scored apart from the other states.
 */

public class DnaAligner extends AbstractDpAligner {
	protected int pairMismatch, pairMatch, otherMismatch, otherMatch;

	/**
	 * Constructs an instance of the aligner.
	 * @param scorer The {@link AlignmentScorer} to use
	 * @param pairMismatch Score for moving into state 1 or state 3 from another state
	 * @param pairMatch Score for staying in state 1 or state 3
	 * @param otherMismatch Score for moving into state 2 or state 4 from another state
	 * @param otherMatch Score for staying in state 2 or state 4
	 * 
	 * @see AlignmentScorer
	 */
	public DnaAligner(AlignmentScorer scorer, int pairMismatch, int pairMatch, int otherMismatch, int otherMatch) {
		super(scorer);

		this.pairMismatch = pairMismatch;
		this.pairMatch = pairMatch;
		this.otherMismatch = otherMismatch;
		this.otherMatch = otherMatch;
	}

	/**
	 * Compute the score of moving from stateFrom to stateTo at a position.
	 */
	@Override
	protected int pairScore(int ix1, int ix2, int stateFrom, int stateTo) {
		int score = 0;

		if(stateTo == 0)
			score += 0; // pair score
		else if(stateFrom == stateTo) { // match
			if(stateTo == 1 || stateTo == 3)
				score += pairMatch;
			else
				score += otherMatch;
		} else { // mismatch
			if(stateTo == 1 || stateTo == 3)
				score += pairMismatch;
			else
				score += otherMismatch;
		}

		return score;
	}

	/**
	 * @return 0 for a diagonal step, 1 for a step in the first index only, 2 for a step in the second index only.
	 * @see #stateCount()
	 */
	@Override
	protected int stateOf(int state) {
		if(state == 0)
			return 0;

		if(state == 1 || state == 2)
			return 1;

		return 2;
	}

	/**
	 * @return Number of states for this aligner
	 */
	@Override
	public int stateCount() {
		return 5;
	}
}
