package com.zalvevio.base.algo.alignment;

/**
 * Same as {@link SimpleAligner} but with the following additions: <ul>
 * <li> With a {@link ProfileScorer}, a gap step against a gappy column is lowered by the match score.
 * <li> End gaps can be scored as matches, and end gaps further than endGapPenalty columns from the ends are lowered by the match score.
 * </ul>
 */
public class EndGapAligner extends SimpleAligner {
	protected int endGapPenalty; // number of end columns where gaps are not lowered
	protected boolean freeEndGaps = false;

	/**
	 * Construct and instance of the aligner.
	 * @param scorer The scorer to use.
	 * @param mismathScore score for mismatch
	 * @param matchScore  score for match
	 * @param endGapPenalty number of columns at the ends where end gaps are not lowered, or -1 to never lower them
	 * @param freeEndGaps whether or not end gaps are scored as matches
	 * @see SimpleAligner#SimpleAligner(AlignmentScorer, int, int)
	 */
	public EndGapAligner(AlignmentScorer scorer, int mismathScore, int matchScore, int endGapPenalty, boolean freeEndGaps) {
		super(scorer, mismathScore, matchScore);
		this.endGapPenalty = endGapPenalty;
		this.freeEndGaps = freeEndGaps;
	}

	/**
	 * Compute the score of moving from stateFrom to stateTo at a position.
	 */
	@Override
	protected int pairScore(int ix1, int ix2, int stateFrom, int stateTo) {
		int score = 0;

		// gap steps against a gappy profile column
		if(scorer instanceof ProfileScorer) {
			ProfileScorer pscorer = (ProfileScorer) scorer;

			if(ix1 < scorer.getLength1() && stateOf(stateTo) == 1 && pscorer.isFirstGappy(ix1))
				score -= matchScore; // penalize gaps if the column is gappy

			if(ix2 < scorer.getLength2() && stateOf(stateTo) == 2 && pscorer.isSecondGappy(ix2))
				score -= matchScore;
		}

		if(stateTo == 0)
			return score;

		boolean match = false;
		if(stateFrom == stateTo)
			match = true;

		int gap = 0;
		if((ix2 == 0 || ix2 == scorer.getLength2()) && stateOf(stateTo) == 1) {
			match |= freeEndGaps;
			if(endGapPenalty != -1)
				if((ix1 >= endGapPenalty && ix2 == 0) || ((ix1 < scorer.getLength1() - endGapPenalty && ix2 == scorer.getLength2())))
					gap = matchScore;
		}

		if((ix1 == 0 || ix1 == scorer.getLength1()) && stateOf(stateTo) == 2) {
			match |= freeEndGaps;
			if(endGapPenalty != -1)
				if((ix2 >= endGapPenalty && ix1 == 0) || ((ix2 < scorer.getLength2() - endGapPenalty && ix1 == scorer.getLength1())))
					gap = matchScore;
		}

		if(score == 0)
			score -= gap;

		if(match)
			score += matchScore; // match
		else
			score += mismatchScore; // mismatch

		return score;
	}
}
