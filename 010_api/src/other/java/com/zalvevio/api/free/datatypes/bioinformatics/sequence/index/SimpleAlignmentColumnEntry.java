package com.zalvevio.api.free.datatypes.bioinformatics.sequence.index;

/**
 * Immutable record of one alignment column entry holding an alignment position, the locator of its
 * sequence, and exactly one sequence position. getSequencePositionCount is fixed at one,
 * getSequencePosition ignores its index and returns that position, and getSequencePositions builds
 * a new one-element array on each call, so a caller changing the array does not alter the entry.
 */
public final class SimpleAlignmentColumnEntry implements AlignmentColumnEntry {
	
	private final int alignmentPosition;
	private final SequenceLocator locator;
	private final int sequencePosition;
	
	public SimpleAlignmentColumnEntry(final int alignmentPosition, final SequenceLocator locator, final int sequencePosition) {
		this.alignmentPosition=alignmentPosition;
		this.locator=locator;
		this.sequencePosition=sequencePosition;
	}

	@Override
	public int getAlignmentPosition() {
		return alignmentPosition;
	}

	@Override
	public int getSequencePositionCount() {
		return 1;
	}

	@Override
	public SequenceLocator getSequenceLocator() {
		return locator;
	}

	@Override
	public int getSequencePosition(int index) {
		return sequencePosition;
	}

	@Override
	public int[] getSequencePositions() {
		return new int[] {sequencePosition};
	}
	
	@Override
	public String toString() {
		return strings[1]+alignmentPosition+strings[0]+locator+strings[0]+sequencePosition+strings[0];
	}
	
	private static final String[] strings;
	
	static {
		String[] tempDO_NOT_USE_strings=new String[2];
		tempDO_NOT_USE_strings[0]="";
		tempDO_NOT_USE_strings[1]="";
		strings=tempDO_NOT_USE_strings;
	}

}
