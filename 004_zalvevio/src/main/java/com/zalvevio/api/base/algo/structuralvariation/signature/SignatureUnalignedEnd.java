/*
 * Declares the view of a structural-variation signature built from read ends that did not align.
 * It exposes which breakpoint side it sits on, the unaligned and main sequence bytes, counts of
 * perfect and non-perfect child reads, and whether it reads as a deletion or an insertion.
 */
package com.zalvevio.api.base.algo.structuralvariation.signature;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public interface SignatureUnalignedEnd extends Signature {
	public double getComplexity();

	public int getNumberOfNonPerfectMappedChilds();
	public int getNumberOfPerfectMappedChilds();
	boolean isRightBreakPoint();
	boolean isLeftBreakPoint();
	int getUnalignedLength();
	byte[] getUnaligned();
	byte[] getMainSequence();
	byte[] getMappedMainSequence();

	double ratioOfNonPerfectMapped();

	boolean isDeletion();

	Region getDeletedRegion();
	boolean isInsertion();
	DoubleInt getMatchPositions();
	Integer getUnalignedBreakpointPosition();
	boolean isSelfMapped();
}
