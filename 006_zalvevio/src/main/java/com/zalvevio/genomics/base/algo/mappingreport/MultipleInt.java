/*
 * Presents one int range [0, length) as several separately allocated IoArray.Int blocks. Callers
 * first check out disjoint ranges with createSession, which allocates a block and merges its range
 * into a shared Region. Once those ranges cover the whole length with no holes,
 * createArrayIterator reads every value in index order by walking the blocks sorted by start.
 * cleanup releases every block.
 */
package com.zalvevio.genomics.base.algo.mappingreport;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This data structure acts as one large int array, but is backed by multiple int arrays.
 */
final class MultipleInt implements Cleanupable
{

	/**
	 * length bounds every session, and the checked-out ranges must together span it before
	 * iteration is allowed.
	 */
	public MultipleInt(final int length_)
	{
		length = length_;
	}

	/**
	 * Creates an {@link IntegerIterator} which iterates over the underlying integer arrays
	 *
	 * @return {@link IntegerIterator} which iterates over the internal int arrays
	 */
	public ArrayIterator createArrayIterator()
	{
		final int min = this.region.getFirstPos().getMin();
		final int max = this.region.getLastPos().getMax();
		final Region holesAsRegion = RegionTools.getHolesAsRegion(this.region);
		// Iteration requires the sessions to cover [0, length) exactly, because ArrayIterator
		// assumes each block begins where the previous one ended.
		if (holesAsRegion == null || holesAsRegion.getSize() == 0)
		{
			if (min == 0 && max == this.length)
			{
				final ArrayIterator res = new ArrayIterator();
				return res;
			}
			else
			{
				throw new IllegalStateException(
						"The created sessions do not cover [0, " + this.length + "], but " + this.region);
			}
		}
		else
		{
			throw new IllegalStateException("The checked out intervals '" + this.region
													+ "'  do not form the correct range [0, " + this.length
													+ "[, due to holes: '" + holesAsRegion + "'");
		}

	}

	/**
	 * Returns a session of the given range.
	 *
	 * @param min inclusive
	 * @param max exclusive
	 * @return session - REMEMBER TO CLOSE!
	 */
	public synchronized IoArray.Session.Int createSession(final int min, final int max)
	{
		// Ranges are half-open, so max may equal length but no index may fall below 0.
		if (min < 0 || max > this.length)
		{
			throw new IndexOutOfBoundsException(
					"start: '" + min + "' or end: '" + max + "' are not in the range [0, " + this.length + "]");

		}
		else
		{
			final Interval i = Interval.createSimple(min, max);
			final Region r = new Region(i);
			if (this.region == null)
			{
				this.region = r;
			}
			else
			{
				// Rejecting overlaps means each global index is stored in exactly one block.
				if (this.region.isIntersecting(min, max))
				{
					throw new IllegalStateException(
							"[" + min + ", " + max + "[ overlaps with already checked out region: '" + this.region
									+ "']");
				}
				else
				{
					this.region = this.region.getUnion(r);
					this.region = RegionTools.getOrderedRegionWithoutOverlaps(this.region);
				}
			}
			// The block holds max - min ints; its local index 0 stands for global index min.
			final IoArray.Int newArray = IoArrayFactory.createIntArray(max - min);
			final IntWithStart intWithStart = new IntWithStart(min, newArray);
			// The TreeSet orders blocks by start through compareTo, which is the order
			// ArrayIterator reads them in.
			this.intArrays.add(intWithStart);

			return newArray.createSession();

		}
	}

	private Region region = null;

	private int length;

	private SortedSet<IntWithStart> intArrays = new TreeSet<>();

	private static class IntWithStart implements Comparable<IntWithStart>
	{
		private int start;
		private IoArray.Int intArray;

		public IntWithStart(final int start_, final IoArray.Int intArray_)
		{
			super();
			this.start = start_;
			this.intArray = intArray_;
		}

		@Override
		public int compareTo(final IntWithStart o)
		{
			// Subtraction cannot overflow here because createSession only accepts non-negative
			// starts.
			return this.start - o.start;
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + this.start;
			return result;
		}

		@Override
		public boolean equals(final Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			final IntWithStart other = (IntWithStart) obj;
			if (this.start != other.start)
			{
				return false;
			}
			return true;
		}

		@Override
		public String toString()
		{
			return "IntWithStart [start=" + this.start + ", intArray=" + this.intArray + "]";
		}

	}

	final class ArrayIterator implements IntegerIterator
	{

		@Override
		public int next()
		{
			// whenToTakeNext is the global index where the current block ends, so reaching it
			// moves to the next block. For example, with blocks [0,4) and [4,10), index 0 opens
			// the first block and sets whenToTakeNext to 4, and index 4 opens the second and sets
			// it to 10.
			if (this.nextIndex == this.whenToTakeNext)
			{
				this.currentIntWithStart = this.iterator.next();
				if (this.session != null)
				{
					// The previous block's session is closed before the next one is opened, so at
					// most one session is open at a time.
					this.session.close();
				}
				this.session = this.currentIntWithStart.intArray.createSession();
				this.whenToTakeNext += this.currentIntWithStart.intArray.length();
			}
			// Subtracting the block's start turns the global index into a block-local one, so
			// index 4 reads position 0 of the block that starts at 4.
			return this.session.get(this.nextIndex++ - this.currentIntWithStart.start);
		}

		@Override
		public boolean hasNext()
		{
			// True while the current block has values left or further blocks remain.
			return this.nextIndex < this.whenToTakeNext || this.iterator.hasNext();
		}

		private int nextIndex = 0;
		private int whenToTakeNext = 0;
		private IoArray.Session.Int session;
		private Iterator<IntWithStart> iterator = MultipleInt.this.intArrays.iterator();
		private IntWithStart currentIntWithStart;

		/**
		 * The last block's session stays open after iteration ends, so callers must call close.
		 */
		void close()
		{
			if (this.session != null)
			{
				this.session.close();
			}
		}

	}

	@Override
	public void cleanup()
	{
		for (final IntWithStart entry : this.intArrays)
		{
			entry.intArray.cleanup();
		}
	}
}
