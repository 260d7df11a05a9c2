/*
 * Contract for a pairwise aligner. Set both sequences, then run computeAlignment for a full path
 * (read through getPath1 and getPath2) or findSplitRow for one crossing row. The best score and
 * state are read afterwards.
 */
package com.zalvevio.base.algo.alignment;

public interface AlignmentAlgorithm
{
	public abstract AlignmentScorer getScorer();
	
	public abstract void computeAlignment(int i, int j, int k, int l, int i1, int j1);
	
	public abstract int[] getPath1();
	
	public abstract int[] getPath2();
	
	public abstract int findSplitRow(int i, int j, int k, int l, int i1, int j1, int k1);
	
	public abstract int getBestState();
	
	public abstract int getBestScore();
	
	public abstract void setFirstSequence(Object obj);
	
	public abstract void setSecondSequence(Object obj);
	
	public abstract int getStateCount();
}
