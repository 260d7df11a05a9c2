package com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;

/**
 * The total count may exceed int range: getLongSequenceCount always reports it, while
 * getSequenceCount and finish throw once the contents need more than one SequenceList.
 */
public interface OverflowSequenceListBuilder extends SequenceListBuilder {

	/**
	 * @return current sequence count as a long (in case sequence count is overflowing)
	 */
	long getLongSequenceCount();

	/**
	 * Finish build, returning OverflowSequenceList.
	 */
	OverflowSequenceList finishOverflowSequenceList();

	/**
	 * {@inheritDoc}
	 * @exception MultipleSequenceListsException if the entire builder is too large for one SequenceList.
	 */
	@Override
	int getSequenceCount() throws MultipleSequenceListsException;

	/**
	 * {@inheritDoc}
	 * @exception MultipleSequenceListsException if the entire builder is too large for one SequenceList.
	 */
	@Override
	SequenceList finish() throws MultipleSequenceListsException;
}
