/*
 * Contract for aligners that load two sequences, find a split column in a row, trace paths between
 * cells, and report score and state.
 */
package com.zalvevio.base.algo.alignment;

public interface Aligner2 {

	AlignmentGrid getScoring();

	void align(int c1, int r1, int state1, int c2, int r2, int state2);
	
	int[] getPathI();
	int[] getPathJ();

	int findBestRow(int c1, int r1, int state1, int c2, int r2, int state2, int mj);
	
    int getBestState();
	int getBestScore();
    int getStateCount();
    
    void prepare(Object seq1);
    void setSecondSequence(Object seq2);
}
