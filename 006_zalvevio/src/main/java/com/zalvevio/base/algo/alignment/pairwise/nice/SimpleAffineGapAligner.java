/*
 * Scores affine gaps with three states. Opening a gap costs gapFirstScore, continuing one costs
 * gapExtensionScore, and entering state 0 costs nothing.
 */
package com.zalvevio.base.algo.alignment.pairwise.nice;

import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;

public class SimpleAffineGapAligner extends AffineGapAligner {
	protected int gapFirstScore;
	protected int gapExtensionScore;

	public SimpleAffineGapAligner( Matcher matcher, int gapFirstScore, int gapExtensionScore ){
		super( matcher );
		this.gapFirstScore = gapFirstScore;
		this.gapExtensionScore = gapExtensionScore;
	}

	@Override
	public Matcher getMatcher() {
		return matcher;
	}

	@Override
	protected int getTransitionScore( int x, int y, int state1, int state2 ) {
		// For example, state 1 to 1 returns gapExtensionScore, 0 to 2 or 1 to 2 returns
		// gapFirstScore, and any state to 0 returns 0.
		if ( state2 == 0 )
			return 0;
		else if ( state1 == state2 )
			return gapExtensionScore;
		else
			return gapFirstScore;
	}

	@Override
	protected int getStateType( int state ) {
		// Each state is its own type, so types and state indexes share the values 0 to 2.
		return state;
	}

	@Override
	public int getNumberOfStates() {
		return 3;
	}
}
