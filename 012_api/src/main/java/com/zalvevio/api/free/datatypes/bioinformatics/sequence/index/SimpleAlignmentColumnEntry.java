/*
 * Records one alignment column entry for a single sequence: the alignment position, the locator of
 * that sequence and exactly one sequence position, all fixed at construction.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.index;

/**
 * A simple {@link AlignmentColumnEntry} implementation
 * holding a single sequence position.
 */
public final class SimpleAlignmentColumnEntry implements AlignmentColumnEntry {

	private final int alignmentPosition;
	private final SequenceLocator locator;
	private final int sequencePosition;
	
	public SimpleAlignmentColumnEntry(final int alignmentPosition, final SequenceLocator locator, final int sequencePosition) {
		this.alignmentPosition = alignmentPosition;
		this.locator = locator;
		this.sequencePosition = sequencePosition;
	}
	
	public int getAlignmentPosition() {
		return alignmentPosition;
	}
	
	public int getSequencePositionCount(){
		return 1;
	}
	
	public SequenceLocator getSequenceLocator() {
		return locator;
	}
	
	/**
	 * The index is ignored, since the entry holds only one position.
	 */
	public int getSequencePosition(int index) {
		return sequencePosition;
	}
	
	/**
	 * Builds a new one-element array on each call, so changes made by the caller never reach this
	 * entry.
	 */
	public int[] getSequencePositions(){
		return new int[]{sequencePosition};
	}
	
	public String toString(){
		return "SimpleAlignmentColumnEntry[" + alignmentPosition + ", " + locator + ", " + sequencePosition + "]";
	}

}
