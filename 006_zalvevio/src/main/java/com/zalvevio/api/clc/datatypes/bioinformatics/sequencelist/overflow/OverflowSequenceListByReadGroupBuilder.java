package com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;

import java.util.List;

/**
 * A builder that supports separating reads by read group and returning one or more
 * possibly OverflowSequenceList per read group
 */
public interface OverflowSequenceListByReadGroupBuilder extends SequenceListBuilderByReadGroup {
	/**
	 * Finish build, returning ReadGroupAndSequenceLists. Memory for the
	 * OverflowSequenceListByReadGroupBuilder can be released after this method
	 * has been executed.
	 */
	List<? extends ReadGroupAndSequenceList> finishPerReadGroup();

	/**
	 * Finish build, returning ordered list of OverflowSequenceLists. Memory for
	 * the OverflowSequenceListByReadGroupBuilder can be released after this
	 * method has been executed.
	 */
	List<? extends OverflowSequenceList> finishReturnAll();

	/**
	 * Finish build, returning ordered list of SequenceLists. Memory for the
	 * OverflowSequenceListByReadGroupBuilder can be released after this method
	 * has been executed.
	 * <p>
	 * A {@link SequenceList} only possibly contains a subset of reads
	 * for a ReadGroup.
	 */
	@Override
	List<SequenceList> finish();
}
