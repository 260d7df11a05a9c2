/*
 * A scorer that views a shifted window of another scorer by subtracting fixed offsets from both
 * indexes.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.base.algo.alignment.AlignmentScorer;

public class SubScoreMatrix implements AlignmentScorer {

	private AlignmentScorer inner;
	private int row1;
	private int rowLen1;
	private int row2;
	private int rowLen2;

	/**
	 * Example: (m,5,15,2,8) gives length1 10 and length2 6, and getScore(7,3) asks the inner
	 * scorer for (2,1).
	 */
	public SubScoreMatrix(AlignmentScorer m,int iRow1,int iRow2,int iCol1,int iCol2){
		inner=m;
		row1=iRow1;
		rowLen1=iRow2;
		row2=iCol1;
		rowLen2=iCol2;
	}

	public int getScore(int i, int j) {
		return inner.getScore(i-row1, j-row2);
	}

	public int getLength1() {
		return rowLen1-row1;
	}

	public int getLength2() {
		return rowLen2-row2;
	}

	public Object buildOutput(int[] path, boolean[][] gap) {
		return null;
	}

	public void setFirstSequence(Object iRef) {
		inner.setFirstSequence(iRef);
	}

	public void setSecondSequence(Object iQuery) {
		inner.setSecondSequence(iQuery);
	}

}
