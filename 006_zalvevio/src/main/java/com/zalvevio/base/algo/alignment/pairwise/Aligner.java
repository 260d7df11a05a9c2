/*
 * Pairwise aligner contract: set both sequences, then request the score, alignment index pairs, or
 * the alignment built from them.
 */
package com.zalvevio.base.algo.alignment.pairwise;

public interface Aligner {

    public void setSequenceOne(Object sequence);

    public void setSequenceTwo(Object sequence);

    public int getScore();

    public Object getAlignment();

    public int[][] getAlignmentIndices();

    public Object getAlignmentFromIndices(int[][] indices);

    public void setMemoryMb(int memoryMb);
}
