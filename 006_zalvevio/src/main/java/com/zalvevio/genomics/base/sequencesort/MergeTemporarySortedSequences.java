/*
 * Merges sorted sources that this object owns: merging is inherited from MergeSortedSequences, and
 * cleanup passes the whole source list to the given TemporaryObjectManager's disposeClcObjects.
 */
package com.zalvevio.genomics.base.sequencesort;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;

import java.util.Comparator;
import java.util.List;

class MergeTemporarySortedSequences<S extends SequenceSource> extends MergeSortedSequences<S> 
{
	private final TemporaryObjectManager tom;

	public MergeTemporarySortedSequences(List<? extends S> sortedSequenceSources, Class<S> sequenceSourceClass, Comparator<? super BasicSequence> comparator, TemporaryObjectManager tom) 
	{
		super(sortedSequenceSources, sequenceSourceClass, comparator);
		this.tom = tom;
	}

	@Override
	public void cleanup() 
	{
		tom.disposeClcObjects(sortedSequenceSources);
	}
	
}
