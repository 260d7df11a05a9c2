/*
 * Performs a k-way merge over sequence sources that are each already sorted by the given
 * comparator. sequenceIterator turns every source into a sequence iterator through
 * SequenceSorterCommons and feeds them to MergeSortedSequencesIterator, which repeatedly emits the
 * smallest current head. iterator then casts each merged sequence to S. The same merge iterator
 * backs the accessor from getBasicSequenceAccessor, so basic sequences also come out in comparator
 * order. Subclasses decide in cleanup whether the sources are disposed.
 */
package com.zalvevio.genomics.base.sequencesort;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.genomics.base.sequencesort.SequenceSorterInput;
import com.zalvevio.api.genomics.base.sequencesort.SortedSequences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

abstract class MergeSortedSequences<S extends SequenceSource> implements SortedSequences<S>
{
	protected final List<? extends S> sortedSequenceSources;
	private final Class<S> sequenceSourceClass;
	private final Comparator<? super BasicSequence> comparator;

	public MergeSortedSequences(List<? extends S> sortedSequenceSources,
			Class<S> sequenceSourceClass,
			Comparator<? super BasicSequence> comparator)
	{
		this.sortedSequenceSources = sortedSequenceSources;
		this.sequenceSourceClass = sequenceSourceClass;
		this.comparator = comparator;
	}
	
	@Override
	public Iterator<S> iterator() 
	{
		final Iterator<Sequence> sequenceIterator = sequenceIterator();
		return new CastingIterator<S>(sequenceIterator, sequenceSourceClass);
	}

	@Override
	public BasicSequenceAccessor getBasicSequenceAccessor() 
	{
		// A new accessor is built on every call from each source's own accessor, in list order,
		// and the composite base sums their counts.
		final List<BasicSequenceAccessor> accessors = new ArrayList<BasicSequenceAccessor>(sortedSequenceSources.size());
		for (S sortedSequenceSource : sortedSequenceSources)
		{
			accessors.add(sortedSequenceSource.getBasicSequenceAccessor());
		}
		return new MergeSortedSequencesBasicSequenceAccessor(accessors);
	}

	public long getSequenceCount()
	{
		// A Sequence counts 1 and a SequenceList counts its size, so one sequence plus a list of 9
		// gives 10; any other source type throws SequenceSorterException.
		long result = 0L;
		for (SequenceSource sequenceSource : sortedSequenceSources)
		{
			final long curCount = SequenceSorterCommons.getSequenceCount(sequenceSource); 
			result += curCount;
		}
		return result;
	}
	
	public Iterator<Sequence> sequenceIterator() 
	{
		final List<Iterator<Sequence>> iterators = new ArrayList<Iterator<Sequence>>(sortedSequenceSources.size());
		for (S sortedSequenceSource : sortedSequenceSources)
		{
			final Iterator<Sequence> iterator = SequenceSorterCommons.getSequenceIterator(sortedSequenceSource);
			iterators.add(iterator);
		}
		return new MergeSortedSequencesIterator<Sequence>(iterators);
	}
	
	public PairedSequenceListTools.PairedEndSetting getPairedEndSetting(SequenceSorterInput.PreservePairednessMode preservePairednessMode) 
	{
		return SequenceSorterCommons.getPairedEndSetting(sortedSequenceSources, preservePairednessMode);
	}
	
	private class MergeSortedSequencesIterator<T extends BasicSequence> implements Iterator<T>
	{
		/**
		 * Holds one look-ahead wrapper per source that still has elements, and peek drops the
		 * exhausted ones.
		 */
		private final List<LookAheadIterator<T>> peekingIterators;
		/**
		 * This is the next element to return, already taken from its source, and null marks the
		 * end of the merge.
		 */
		private T head;

		public MergeSortedSequencesIterator(List<Iterator<T>> iterators) 
		{
			this.peekingIterators = new ArrayList<LookAheadIterator<T>>(iterators.size());
			for (Iterator<T> iterator : iterators) 
			{
				this.peekingIterators.add(new LookAheadIterator(iterator));
			}
			// Priming the head here reduces hasNext to a null check, and it pulls the first
			// element of every source during construction.
			peek();
		}
		
		@Override
		public boolean hasNext() {
			return head != null;
		}

		@Override
		public T next() 
		{
			if (head == null) 
				throw new NoSuchElementException();
			
			final T toReturn = head;
			// The following element is chosen before returning, so the returned element's source
			// has already advanced.
			peek();
			return toReturn;
		}

		// Takes the smallest head among the remaining iterators and drops exhausted ones.
		private void peek() 
		{
			LookAheadIterator<T> bestAt = null;
			boolean anyEmpty = false;
			for (int i = 0; i < peekingIterators.size(); i++) 
			{
				final LookAheadIterator<T> peekingIterator = peekingIterators.get(i);
				
				if (peekingIterator.hasMore()) 
				{
					if (bestAt == null) 
					{
						bestAt = peekingIterator;
					} 
					else 
					{
						final T bestSoFar = bestAt.getHead();
						final T head = peekingIterator.getHead();

						// Only a strictly greater best is replaced, so ties keep the earlier
						// source. With heads 5, 3, 3, the second source wins and the third waits
						// for a later call.
						final int compare = comparator.compare(bestSoFar, head);
						if (compare > 0) 
						{
							bestAt = peekingIterator;
						}
					}
				} 
				else 
				{
					anyEmpty = true;
				}
			}
			
			// Exhausted wrappers are removed only after the scan, so later calls skip them; bestAt
			// has an element and is therefore never removed here.
			if (anyEmpty) 
			{
				final Iterator<LookAheadIterator<T>> peekingIteratorsIterator = peekingIterators.iterator();
				while (peekingIteratorsIterator.hasNext()) 
				{
					final LookAheadIterator<T> peekingIterator = peekingIteratorsIterator.next();
					if (!peekingIterator.hasMore()) 
					{
						peekingIteratorsIterator.remove();
					}
				}
			}
			
			if (bestAt != null) 
			{
				// The chosen head is stored before proceed moves that source on to its next
				// element.
				this.head = bestAt.getHead();
				bestAt.proceed();
			}
			else 
			{
				this.head = null;
			}
		}
	}

	/**
	 * Buffers one element of an iterator so it can be compared before it is consumed. Because null
	 * means exhausted, a source that yields a null element is treated as ending there.
	 */
	private static class LookAheadIterator<T extends BasicSequence> 
	{ 
		private final Iterator<T> iterator;
		private T head;

		public LookAheadIterator(Iterator<T> iterator) 
		{
			this.iterator = iterator;
			peek();
		}
		
		public T getHead() 
		{
			return head;
		}
		
		public boolean hasMore() 
		{
			return head != null;
		}
		
		public void proceed() 
		{
			peek();
		}
		
		private void peek() 
		{
			if (iterator.hasNext()) 
			{
				head = iterator.next();
			} 
			else 
			{
				head = null;
			}
		}
	}

	private class MergeSortedSequencesBasicSequenceAccessor extends CompositeBasicSequenceAccessor
	{
		public MergeSortedSequencesBasicSequenceAccessor(List<BasicSequenceAccessor> accessors) 
		{
			super(accessors);
		}

		@Override
		protected Iterator<BasicSequence> createCompositeIterator(
				List<Iterator<BasicSequence>> iterators) {
			// Replaces concatenation with the sorted merge, using the enclosing instance's
			// comparator.
			return new MergeSortedSequencesIterator<BasicSequence>(iterators);
		}
	}
	
}
