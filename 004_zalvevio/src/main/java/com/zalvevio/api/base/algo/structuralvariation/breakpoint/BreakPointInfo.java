/*
 * Read-only view of a break point's unaligned sequence and its counts of perfect, non-perfect and
 * ignored mapped children.
 */
package com.zalvevio.api.base.algo.structuralvariation.breakpoint;

public interface BreakPointInfo {

    boolean hasMixedConsensus();

    int unAlingedSequenceLength();

    byte[] getUnalignedSequence();

    int getNumberOfPerfectMappedChilds();

    int getNumberOfNonPerfectMappedChilds();

    int getNumberOfIgnoredMappedChild();

}
