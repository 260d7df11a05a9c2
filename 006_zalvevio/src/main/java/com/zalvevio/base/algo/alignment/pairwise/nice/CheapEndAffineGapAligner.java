package com.zalvevio.base.algo.alignment.pairwise.nice;

import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;
import com.zalvevio.base.algo.alignment.pairwise.matcher.NewAveragePairwiseAlignmentMatcher;

/**
 * An affine gap aligner where gaps at the ends of a sequence may be cheaper.<br>
 * This class takes two additional arguments, one indicating if gaps at the ends are counted as extension
 * (i.e. if it is the case the cost of a normal affine gap aligner), and one indicating how many
 * extension gaps that are required at the ends before the cheap cost is used. Setting this limit
 * to -1 will mean that the cheap cost is never used.
 */
public class CheapEndAffineGapAligner extends SimpleAffineGapAligner {
	
	/** The minimum number of symbcols in the other sequence before a gap is cheap. Set 
	 * this to -1 and the gap is never cheap. */
	protected int cheapLimit;
	
	/** Tells if a gap at the end of a sequence is counted as a gap extension. If this is false,
	 * a gap at the end is always counted as a first gap unless the cheapLimit is not yet
	 * exceeded. */
	protected boolean endGapsAreExtensions = false;
	
	public CheapEndAffineGapAligner(Matcher matcher, int gapFirstScore, int gapExtensionScore,
			int cheapLimit, boolean endGapsAreExtensions) {
		super(matcher, gapFirstScore, gapExtensionScore);
		this.cheapLimit = cheapLimit;
		this.endGapsAreExtensions = endGapsAreExtensions;
	}
	
	@Override
	protected int getTransitionScore(int x, int y, int state1, int state2) {
		int cost = 0;
		if(matcher instanceof NewAveragePairwiseAlignmentMatcher) {
			NewAveragePairwiseAlignmentMatcher m = (NewAveragePairwiseAlignmentMatcher)matcher;
			// The gap queries are made only for positions before the end of each sequence.
			if(x < matcher.getLengthOne() && getStateType(state2) == STATE_DELETE && m.hasNotFreeGap1(x)) {
					cost -= gapExtensionScore;	// To cancel the gapfirstscore given below
			}
			if(y < matcher.getLengthTwo() && getStateType(state2) == STATE_INSERT && m.hasNotFreeGap2(y)) {
				cost -= gapExtensionScore;	// To cancel the gapfirstscore given below
			}
		}
		
		// Match transitions always cost 0 here, because the adjustments above apply only to gap
		// states.
		if(state2 == 0)
			return cost;
		
		// Check if gap is extension
		boolean isExtension = false;
		if(state1 == state2)
			isExtension = true;
		
		int subCost = 0;
		
		// Gap in sequence two
		if((y == 0 || y == matcher.getLengthTwo()) && getStateType(state2) == STATE_DELETE) {
			isExtension |= endGapsAreExtensions;
			if(cheapLimit != -1 && ((x >= cheapLimit && y == 0) || (x < matcher.getLengthOne()-cheapLimit  && y == matcher.getLengthTwo())))
				subCost = gapExtensionScore;
		}
		
		// Gap in sequence one
		if((x == 0 || x == matcher.getLengthOne()) && getStateType(state2) == STATE_INSERT) {
			isExtension |= endGapsAreExtensions;
			if(cheapLimit != -1 && ((y >= cheapLimit && x == 0) || (y < matcher.getLengthTwo()-cheapLimit  && x == matcher.getLengthOne())))
				subCost = gapExtensionScore;
		}
		
		// TODO: Not cheap gaps of more than two at ends if endGapsAreExtensions==false?
		
		if(cost == 0) { // Nothing forced that we misuse the gapextensionscore	
			cost -= subCost;
		}
		
		if(isExtension) {
			cost += gapExtensionScore;	// For calculating the final cost it may be nice to have the last
										// gap contribute its score
		} else {
			cost += gapFirstScore;
		}
		
		return cost;
	}
}
