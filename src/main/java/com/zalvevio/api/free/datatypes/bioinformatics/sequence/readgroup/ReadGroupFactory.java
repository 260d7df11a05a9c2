package com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup;

/**
 * Creates read groups.
 */
public interface ReadGroupFactory {

	/**
	 * Returns a new builder of a read group.
	 */
	public ReadGroupBuilder createReadGroupBuilder();
}
