package com.zalvevio.api.free.datatypes.bioinformatics.sequence.index;

/**
 * One sequence's entry in a column of an alignment: the sequence positions it has at the
 * alignment position.
 */
public interface AlignmentColumnEntry {

	/**
	 * The alignment position of the column.
	 */
	public int getAlignmentPosition();

	/**
	 * The locator of the sequence.
	 */
	public SequenceLocator getSequenceLocator();

	/**
	 * The number of sequence positions the sequence has in the column (one for each child of a
	 * scattered alignment that covers it).
	 */
	public int getSequencePositionCount();

	/**
	 * The sequence position with the given number; a gap is the complement (~pos) of the next
	 * residue's position.
	 */
	public int getSequencePosition(int index);

	/**
	 * All the sequence positions of the sequence in the column.
	 */
	public int[] getSequencePositions();
}
