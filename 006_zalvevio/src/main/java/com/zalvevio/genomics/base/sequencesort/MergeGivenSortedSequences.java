/*
 * Merges sorted sources that the caller owns; all merging comes from MergeSortedSequences, and
 * only cleanup differs, leaving the sources to the caller.
 */
package com.zalvevio.genomics.base.sequencesort;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;

import java.util.Comparator;
import java.util.List;

class MergeGivenSortedSequences<S extends SequenceSource> extends MergeSortedSequences<S> 
{
	public MergeGivenSortedSequences(List<? extends S> sortedSequenceSources,
			Class<S> sequenceSourceClass,
			Comparator<? super BasicSequence> comparator) {
		super(sortedSequenceSources, sequenceSourceClass, comparator);
	}

	@Override
	public void cleanup() {
		// Do not clean up given sequence sources.
	}
}
