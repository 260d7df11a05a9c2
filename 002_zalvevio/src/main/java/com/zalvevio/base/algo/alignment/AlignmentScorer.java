/*
 * Gives an aligner the sequence lengths and per-position pair scores, and turns a finished path
 * into the result object.
 */
package com.zalvevio.base.algo.alignment;

public interface AlignmentScorer
{
	public abstract int getScore(int i, int j);
	
	public abstract int getLength1();
	
	public abstract int getLength2();
	
	public abstract Object buildOutput(int ai[], boolean aflag[][]);
	
	public abstract void setFirstSequence(Object obj);
	
	public abstract void setSecondSequence(Object obj);
}
