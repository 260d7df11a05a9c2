package com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupId;

import java.util.NoSuchElementException;

/**
 * Call hasSingleReads or hasPairedReads before the matching getter; a getter throws
 * NoSuchElementException when that kind of read is absent.
 */
public interface ReadGroupAndSequenceList {
	ReadGroupId getReadGroupId();

	/**
	 * @return true if reads consists of single reads
	 */
	boolean hasSingleReads();

	/**
	 *
	 * @return the single reads
	 * @throws NoSuchElementException if there are no single reads
	 */
	OverflowSequenceList getSingleReads() throws NoSuchElementException;
	/**
	 * @return true if reads consists of paired reads
	 */
	boolean hasPairedReads();

	/**
	 *
	 * @return the paired reads
	 * @throws NoSuchElementException if there are no paired reads
	 */
	OverflowSequenceList getPairedReads() throws NoSuchElementException;
}
