/*
 * Combines two scorers into one score, the rounded weighted sum. Lengths and output come from the
 * first scorer only.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.base.algo.alignment.AlignmentScorer;

public class WeightedSumScoreMatrix implements AlignmentScorer {

	private AlignmentScorer first;
	private double firstWeight;
	private AlignmentScorer second;
	private double secondWeight;

	public WeightedSumScoreMatrix(AlignmentScorer m1,double w1,AlignmentScorer m2,double w2){
		first=m1;
		firstWeight=w1;
		second=m2;
		secondWeight=w2;
	}

	public int getScore(int i, int j) {
		// Example: scores 4 and 3 with weights 0.5 and 1 give 5; a sum of 2.5 rounds up to 3.
		// Indexes valid for the first scorer are passed to the second as well.
		return (int)Math.round(first.getScore(i, j)*firstWeight+second.getScore(i, j)*secondWeight);
	}

	public int getLength1() {
		return first.getLength1();
	}

	public int getLength2() {
		return first.getLength2();
	}

	public Object buildOutput(int[] path, boolean[][] gap) {
		return first.buildOutput(path, gap);
	}

	public void setFirstSequence(Object iRef) {
		// Both scorers receive the same sequences so that their scores refer to the same pair.
		first.setFirstSequence(iRef);
		second.setFirstSequence(iRef);
	}

	public void setSecondSequence(Object iQuery) {
		first.setSecondSequence(iQuery);
		second.setSecondSequence(iQuery);
	}
	
	
}
