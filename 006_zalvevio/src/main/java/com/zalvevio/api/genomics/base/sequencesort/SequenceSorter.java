package com.zalvevio.api.genomics.base.sequencesort;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;

public interface SequenceSorter {

	// use a large positive number close to Integer.MAX_VALUE rather than
	// Integer.MAX_VALUE such that very nearly MAX_VALUE sequences can be in the
	// list while
	// in some methods of the list , you add 1 to the length
	static final int MAX_MERGED_SEQUENCE_LIST_LENGTH = Integer.MAX_VALUE - 1;
	
	/**
	 * Same limit as for merged lists, kept one below Integer.MAX_VALUE for the same reason.
	 */
	static final int MAX_SORTABLE_SEQUENCE_LIST_LENGTH = Integer.MAX_VALUE - 1;

	<S extends SequenceSource> SortedSequences<S> getSortedSequences(
			SequenceSorterInput<S> input) throws InterruptedException,
			SequenceSorterException;
}
