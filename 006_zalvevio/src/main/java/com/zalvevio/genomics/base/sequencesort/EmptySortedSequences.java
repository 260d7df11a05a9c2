/*
 * Supplies one shared SortedSequences that holds nothing: iteration yields no element, cleanup has
 * nothing to release, and its accessor is a composite over no accessors, so the accessor's counts
 * are 0.
 */
package com.zalvevio.genomics.base.sequencesort;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.genomics.base.sequencesort.SortedSequences;

import java.util.Collections;
import java.util.Iterator;

class EmptySortedSequences<S extends SequenceSource> implements SortedSequences<S> 
{
	/**
	 * A single raw instance serves every type parameter, since it never produces an element of S.
	 */
	private static final EmptySortedSequences EMPTY_INSTANCE = new EmptySortedSequences();
	private final BasicSequenceAccessor emptyAccessor = new CompositeBasicSequenceAccessor(Collections.<BasicSequenceAccessor>emptyList());
	
	@Override
	public Iterator<S> iterator() 
	{
		return Collections.<S>emptySet().iterator();
	}

	@Override
	public void cleanup() {	}

	@Override
	public BasicSequenceAccessor getBasicSequenceAccessor() 
	{
		return emptyAccessor;
	}

	public static <S extends SequenceSource> SortedSequences<S> empty()
	{
		return (SortedSequences<S>) EMPTY_INSTANCE;
	}
}
