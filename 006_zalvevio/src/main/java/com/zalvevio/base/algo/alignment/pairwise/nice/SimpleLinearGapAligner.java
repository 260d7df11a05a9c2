/*
 * Linear-gap scoring: a state-0 step adds nothing beyond the matcher score, and every other step
 * adds the same gapScore.
 */
package com.zalvevio.base.algo.alignment.pairwise.nice;

import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;

public class SimpleLinearGapAligner extends LinearGapAligner {
	private int gapScore;

	public SimpleLinearGapAligner( Matcher matcher, int gapScore ){
		super( matcher );
		this.gapScore = gapScore;

	}

	@Override
	protected int getTransitionScore( int x, int y, int stateType ) {
		if ( stateType == 0 )
			return 0;
		else
			return gapScore;
	}
}
