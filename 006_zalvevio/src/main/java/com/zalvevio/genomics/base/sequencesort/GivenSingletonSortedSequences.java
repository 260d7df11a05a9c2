/*
 * Wraps one caller-supplied sequence source as a sorted collection of size one. Iteration yields
 * just that source, and the basic-sequence accessor is the source's own, so nothing is sorted or
 * merged.
 */
package com.zalvevio.genomics.base.sequencesort;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.genomics.base.sequencesort.SortedSequences;

import java.util.Collections;
import java.util.Iterator;

class GivenSingletonSortedSequences<S extends SequenceSource> implements SortedSequences<S> 
{
	private final S sequenceSource;

	public GivenSingletonSortedSequences(S sequenceSource) 
	{
		this.sequenceSource = sequenceSource;
	}

	@Override
	public Iterator<S> iterator() 
	{
		// Each call returns a fresh iterator, so the collection can be traversed more than once.
		return Collections.singleton(sequenceSource).iterator();
	}

	@Override
	public BasicSequenceAccessor getBasicSequenceAccessor() 
	{
		return sequenceSource.getBasicSequenceAccessor();
	}

	@Override
	public void cleanup() {
		// Don't do anything. Is given. Do not own.
	}
}
