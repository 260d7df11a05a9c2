package com.zalvevio.base.algo.alignment.pairwise.nice;

import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;

/**
 * An affine gap cost model with two sets of gap scores. There are five states:
 * state 0 is the match state, states 1 and 2 are delete states and states 3 and 4
 * are insert states. States 1 and 3 use the gap scores of model 1, states 2 and 4
 * use the gap scores of model 2.
 */
public class DoubleAffineGapAligner extends AffineGapAligner {
	
	/** The cost for opening a gap in model 1. This can also be used as
	 * length one gaps. */ 
	protected int gapFirstScore1;
	
	/** The additional cost for extending a gap in model 1 beyond the first
	 * position. This should be a negative number or zero. */
	protected int gapExtensionScore1;
	
	/** The cost for opening a gap in model 2. This can also be used as
	 * length one gaps. */
	protected int gapFirstScore2;
	
	/** The additional cost for extending a gap in model 2 beyond the first
	 * position. This should be a negative number or zero. */
	protected int gapExtensionScore2;

	/**
	 * Constructor.
	 * @param matcher the matcher used for computing the score for each symbol.
	 * @param gapFirstScore1 the score for opening a gap in model 1.
	 * @param gapExtensionScore1 the score for extending a gap in model 1.
	 * @param gapFirstScore2 the score for opening a gap in model 2.
	 * @param gapExtensionScore2 the score for extending a gap in model 2.
	 */
	public DoubleAffineGapAligner(Matcher matcher, int gapFirstScore1, int gapExtensionScore1, int gapFirstScore2, int gapExtensionScore2) {
		super(matcher);
		
		this.gapFirstScore1 = gapFirstScore1;
		this.gapExtensionScore1 = gapExtensionScore1;
		this.gapFirstScore2 = gapFirstScore2;
		this.gapExtensionScore2 = gapExtensionScore2;
	}
	
	/** 
	 * Returns the transition score between two states. Transitions into state 0 are free,
	 * states 1 and 3 use the scores of model 1 and states 2 and 4 the scores of model 2.
	 */
	@Override
	protected int getTransitionScore(int x, int y, int state1, int state2) {
		// A gap counts as an extension only when it stays in the same state. Moving from state 1
		// to 2 opens a new gap under model 2.
		if(state2 == 0)
			return 0;
		
			if(state1 == state2) {
				// Continue the gap
				if(state2 == STATE_DELETE || state2 == 3) {
					return gapExtensionScore1;
				} else {
					// State is two or four
					return gapExtensionScore2;
				}
			} else {
				// Start a (new) gap
				if(state2 == STATE_DELETE || state2 == 3) {
					return gapFirstScore1;
				} else {
					// State is two or four
					return gapFirstScore2;
				}
			}
	}
	
	@Override
	protected int getStateType(int state) {
		// Every state except 0, 1 and 2 maps to insert. This numbering must match
		// getNumberOfStates and getTransitionScore.
		if(state == 0)
			return STATE_MATCH;
		if(state == 1 || state == 2)
			return STATE_DELETE;
		else
			return STATE_INSERT;
	}
	
	@Override
	public int getNumberOfStates() {
		// The five states are one match state and two delete and two insert states, one of each
		// per gap model.
		return 5;	
	}
}
