/*
 * Presents one logical int array of segmentCount positions built from separately allocated pieces.
 * Each checkOut claims a disjoint range, allocates an IoArray for it and returns a session on that
 * piece, while the union of claimed ranges is tracked as a region and the pieces are kept sorted
 * by start. Once the claimed ranges cover the whole length without holes, iterator reads every
 * value in position order, opening and closing one session per piece. cleanup releases each
 * piece's array.
 */
package com.zalvevio.genomics.base.algo;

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
 * The purpose of this class is to extend IoArray.Int to the situation where
 * several subportions of the array are filled in parallel, using {@link #checkOut(int, int)}. The idea is that
 * several threads do the same kind of thing, like sorting or filling, on its own portion of data.
 */
final class SegmentedIntArray implements Cleanupable {
	private int segmentCount;
	private Region checkedOutRegion = null;
	private SortedSet<Segment2> segments = new TreeSet<Segment2>();

	public SegmentedIntArray(int minimumLength) {
		this.segmentCount = minimumLength;
	}

	/**
	 * Must follow at least one checkOut, because checkedOutRegion starts as null. It then requires
	 * that the claimed ranges have no holes and run from 0 to segmentCount.
	 */
	public SegmentIterator iterator() {
		int minimum = checkedOutRegion.getFirstPos().getMin();
		int maximum = checkedOutRegion.getLastPos().getMax();
		// Example: with ranges [0,4) and [6,10), the region has a hole and the call throws.
		Region orderedRegionWithoutOverlaps = RegionTools.getHolesAsRegion(checkedOutRegion);
		if (orderedRegionWithoutOverlaps != null && orderedRegionWithoutOverlaps.getSize() != 0) {
			throw new IllegalStateException("The checked out intervals '" + checkedOutRegion + "'  do not form the correct range [0, " + segmentCount + "[, due to holes: '" +orderedRegionWithoutOverlaps + "'");
		}
		
		if (minimum != 0 || maximum != segmentCount) {
			throw new IllegalStateException("The created sessions do not cover [0, " + segmentCount + "], but " + checkedOutRegion);
		}
		return new SegmentIterator();
	}

	// the bounds must not overlap
	public synchronized IoArray.Session.Int checkOut(int start, int end) {
		// Both bounds are checked against the whole length, and an out-of-range bound throws
		// before anything is recorded.
		if (start >= 0 && end <= segmentCount) {
		} else {
			throw new IndexOutOfBoundsException("start: '" + start + "' or end: '" + end + "' are not in the range [0, " + segmentCount + "]");
		}
		Interval interval = Interval.createSimple(start, end);
		Region region = new Region(interval);
		if (checkedOutRegion == null) {
			checkedOutRegion = region;
		} else {
			// Disjointness is enforced here: after [0,5), a request for [3,8) throws and leaves
			// the region unchanged.
			if (checkedOutRegion.isIntersecting(start, end)) {
				throw new IllegalStateException("[" + start + ", " + end + "[ overlaps with already checked out region: '" + checkedOutRegion + "']");
			} 
			checkedOutRegion = checkedOutRegion.getUnion(region);
			checkedOutRegion = RegionTools.getOrderedRegionWithoutOverlaps(checkedOutRegion);
		}
		
		// Each piece is indexed from 0, so index 0 in the returned session is position start of
		// the whole array.
		IoArray.Int ioArray = IoArrayFactory.createIntArray(end - start);
		Segment2 intWithStart = new Segment2(start, ioArray);
		segments.add(intWithStart);
		IoArray.Session.Int session = ioArray.createSession();
		return session;
	}

	private static class Segment2 implements Comparable<Segment2> {
		private int start;
		private IoArray.Int intArray;

		public Segment2(int start, IoArray.Int intArray) {
			this.start = start;
			this.intArray = intArray;
		}

		/**
		 * Starts lie between 0 and segmentCount, so the subtraction cannot overflow, and ordering
		 * by start gives position order.
		 */
		@Override public int compareTo(Segment2 other) {
			return start - other.start;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + start;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Segment2 other = (Segment2) obj;
			if (start != other.start)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "IntWithStart [start=" + start + ", intArray=" + intArray + "]";
		}

		
	}
	
	final class SegmentIterator implements IntegerIterator {

		// the position of the next element that should be returned
		// this position is in the context of the whole SegmentedIntArray#segments
		private int position = 0;
		private int end = 0;
		private IoArray.Session.Int session;
		private Iterator<Segment2> segmentIterator = segments.iterator();
		private Segment2 currentSegment;

		@Override
		public int next() {
			// Switches pieces when the current one is used up. With pieces [0,4) and [4,10), the
			// fifth call finds position 4 equal to end 4, opens the second piece, sets end to 10
			// and reads its offset 0.
			if (position == end) {
				currentSegment = segmentIterator.next();
				if (session != null) {
					session.close();
				}
				session = currentSegment.intArray.createSession();
				end += currentSegment.intArray.length();
			}
			
			// Correct only because iterator() verified that the pieces run contiguously from 0,
			// which keeps position minus start inside the current piece.
			int offsetInSegment = position - currentSegment.start;

			position++;
			int temp = session.get(offsetInSegment);
			return temp;
		}

		@Override
		public boolean hasNext() {
			// True while the open piece has unread values or another piece remains.
			return position < end || segmentIterator.hasNext();
		}
		
		/**
		 * Notice: this method does not close the whole iteration. For this, {@link SegmentedIntArray#cleanup()} must be called.
		 */
		void closeSession() {
			if (session != null) {
				session.close();
			}
		}

	}

	@Override
	public void cleanup() {
		for (Segment2 segment : segments) {
			segment.intArray.cleanup();
		}
	}

}
