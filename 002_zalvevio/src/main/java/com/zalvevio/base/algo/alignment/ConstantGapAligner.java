package com.zalvevio.base.algo.alignment;

/**
 * Single state aligner that scores every gap step with a constant score.
 */
public class ConstantGapAligner extends SingleStateAligner {
	private int gapScore;


	/**
	 * Constructs and instance of the aligner which punishes gaps as specified.
	 * @param scorer The scorer
	 * @param score Penalty for a gap position
	 */
	public ConstantGapAligner(AlignmentScorer scorer, int score) {
		super(scorer);
		gapScore = score;
	}


	@Override
	protected int pairScore(int i, int j, int stateTo) {
		if(stateTo == 0)
			return 0;

		return gapScore;
	}
}
