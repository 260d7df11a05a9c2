/*
 * Presents several basic-sequence accessors as one. Counts are summed over all accessors.
 * Iteration asks every accessor for its iterator and hands the list to createCompositeIterator,
 * which chains them in list order by default. Subclasses change how the iterators are combined by
 * overriding that hook, while the remaining members answer directly or throw
 * UnsupportedOperationException.
 */
package com.zalvevio.genomics.base.sequencesort;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class CompositeBasicSequenceAccessor implements BasicSequenceAccessor
{
	protected final List<BasicSequenceAccessor> accessors;
	
	public CompositeBasicSequenceAccessor(List<BasicSequenceAccessor> accessors)
	{
		this.accessors = accessors;
	}
	
	@Override
	public long getBasicSequenceCount(SequenceType sequenceType)
	{
		// An empty accessor list yields 0, and accessors reporting 4 and 6 sequences give 10.
		long result = 0L;
		for (BasicSequenceAccessor accessor : accessors)
		{
			final long toAdd = accessor.getBasicSequenceCount(sequenceType);
			result += toAdd;
		}
		return result;
	}

	@Override
	public Iterator<BasicSequence> getBasicSequenceIterator(SequenceType sequenceType) 
	{
		// Each accessor is asked for its iterator once per call, in list order, before any element
		// is read.
		final List<Iterator<BasicSequence>> iterators = new ArrayList<Iterator<BasicSequence>>(accessors.size());
		for (BasicSequenceAccessor accessor : accessors)
		{
			iterators.add(accessor.getBasicSequenceIterator(sequenceType));
		}
		return createCompositeIterator(iterators);
	}

	/**
	 * This hook decides the order in which elements of the per-accessor iterators are returned,
	 * and a subclass overrides it to merge sorted inputs.
	 */
	protected Iterator<BasicSequence> createCompositeIterator(final List<Iterator<BasicSequence>> iterators) 
	{
		return IteratorTools.concat(iterators);
	}

	@Override
	public boolean knowsGroupedBasicSequenceCounts() 
	{
		return true;
	}

	@Override
	public long getGroupedBasicSequenceCount(SequenceType sequenceType,
			int groupSize) 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<BasicSequenceAccessor.BasicSequenceGroup> getGroupedBasicSequenceIterator(SequenceType sequenceType) {
		throw new UnsupportedOperationException();
	}

	public BasicSequenceAccessible getBasicSequenceAccessible() 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<Sequence> getSequenceIterator(SequenceType sequenceType) 
	{
		throw new UnsupportedOperationException();
	}

}
