package com.zalvevio.api.free.datatypes.bioinformatics.sequence.region;

import com.zalvevio.api.base.math.misc.CircularRange;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BondInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.ExternalInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.UncertainPosition;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.region.LeanRegionValue;
import com.zalvevio.data.bioinformatics.sequences.region.OrderRegionValue;
import com.zalvevio.data.bioinformatics.sequences.region.RegionValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.IteratorUtils;

/**
 * The <CODE>Region</CODE>-class is used to handle representation of positions
 * on a sequence or a set of positions. <CODE>Region</CODE> consists of one or
 * more intervals. Each instance of <CODE>Region</CODE> has a strand associated
 * with it, which can be <CODE>Region.STRAND_PLUS</CODE> <CODE>
 * Region.STRAND_MINUS</CODE> or <CODE>Region.STRAND_UNDEFINED</CODE>.
 * 
 */
public final class Region implements Replaceable, Iterable<Interval>, SizeEstimateable {

	public static final Mapper<String, Region> FROM_STRING_MAPPER = new Mapper<String, Region>() {

		@Override
		public Region getMappingOf(final String s) {
			try {
				return Region.fromString(s);
			} catch (final ParseException e) {
				// The checked ParseException is rethrown unchecked. Null input maps to null.
				throw new RuntimeException(e);
			}
		}
	};

	private static final int INTERVAL_FACTOR = 44;
	private static final int BASE_SIZE = 55;

	static final long serialVersionUID = -5546564871336275706L;

	private transient int cachedHashCode;

	/**
	 * Constant denoting the plus strand.
	 */
	public static final Strand STRAND_PLUS = Strand.PLUS;

	/**
	 * Constant denoting an undefined strand.
	 */
	public static final Strand STRAND_UNDEFINED = Strand.UNDEFINED;

	/**
	 * Constant denoting the minus strand.
	 */
	public static final Strand STRAND_MINUS = Strand.MINUS;

	/**
	 * The {@link Interval Intervals} that constitute this <CODE>Region</CODE>.
	 */
	private Interval[] intervals;

	/**
	 * The first position of the region.
	 */
	private Position firstPos;

	/**
	 * The last position of the region.
	 */
	private Position lastPos;
	
	/**
	 * The strand of the region. Note that the strand cannot be set independently
	 * of the intervals. 
	 */
	private transient Strand strand;

	private transient boolean ordered = false;

	/**
	 * Represents the strand of a Region. 
	 * In the Genbank file format, information about the strand that a Region is on, is placed outside
	 * of the Region expression. For example: <div>complement(join(787..2441,3225..3389))</div>
	 * In Region this information is incorporated into the invocations of the class, and the Region
	 * can be in the state of either Plus, Undefined or Minus. Undefined represents the strand being unspecified.
	 *
	 */
	public enum Strand {

		/**
		 * The plus strand
		 */
		PLUS("plus", "+", (byte) 1),
		
		/**
		 * Undefined strand
		 */
		UNDEFINED("undefined", "?", (byte) 0),
		
		/**
		 * The minus strand
		 */
		MINUS("minus", "-", (byte) -1);
		
		public static final Pattern TO_STRING_PATTERN = Pattern.compile(PLUS + "|" + UNDEFINED + "|" + MINUS);
		/**
		 * Each short name is escaped because '+' and '?' are regex metacharacters; "\\-" is also a
		 * legal escape.
		 */
		public static final Pattern TO_SHORT_STRING_PATTERN = Pattern.compile("\\" + PLUS.toShortString() + "|\\" + UNDEFINED.toShortString() + "|\\" + MINUS.toShortString());

		private final String name;
		private final String shortName;

		private final byte value;

		Strand(final String name, final String shortName, final byte value) {
			this.name = name;
			this.shortName = shortName;
			this.value = value;
		}

		/**
		 * Returns the opposite strand.
		 */
		public Strand getOpposite() {
			switch (this) {
			case MINUS:
				return PLUS;
			case PLUS:
				return MINUS;
			case UNDEFINED:
				return UNDEFINED;
			// Unreachable for the three constants.
			default :
				throw new AssertionError();
			}
		}

		public byte asByte() {
			return value;
		}
		
		public static Strand fromByte(final byte value) {
			// Any positive byte gives PLUS and any negative byte gives MINUS, so asByte
			// round-trips.
			return (value == 0) ? UNDEFINED : (0 < value) ? PLUS : MINUS;
		}

		@Override
		public String toString() {
			return name;
		}

		public String toShortString() {
			return shortName;
		}

		public static Strand fromString(final String s) {
			for (Strand strand : values()) {
				// Unknown names and null give null rather than an exception.
				if (strand.name.equals(s)) {
					return strand;
				}
			}
			return null;
		}

		public static Strand fromShortString(final String s) {
			for (Strand strand : values()) {
				if (strand.shortName.equals(s)) {
					return strand;
				}
			}
			return null;
		}
	}

	/**
	 * Creates a <CODE>Region</CODE> with a single {@link Interval}. The {@link
	 * #getFirstPos()} and {@link #getLastPos()} are derived from the {@link
	 * Interval} object.
	 * @param interval The interval consisting the represented set.
	 */
	public Region(final Interval interval) {
		intervals = new Interval[1];
		intervals[0] = interval;
		setIntervalList();
	}

	/**
	 * Creates a <CODE>Region</CODE> with a list of {@link Interval Intervals}.
	 * The first and last position are derived from the <CODE>intervals
	 * </CODE>.
	 */
	public Region(final List<? extends Interval> intervals) {
		// toArray fills a new array, so later changes to the list do not affect this region.
		this.intervals = intervals.toArray(new Interval[intervals.size()]);
		setIntervalList();
	}

	
	public Region(final List<? extends Interval> intervals, final boolean ordered) {
		// Set before setIntervalList. It only changes the order(...) or "order:" text of string
		// output.
		this.ordered = ordered;
		this.intervals = intervals.toArray(new Interval[intervals.size()]);
		setIntervalList();
	}

	/**
	 * Creates a <CODE>Region</CODE> with an Iterator of {@link Interval
	 * Intervals}. The first and last position are derived from the <CODE>
	 * intervals</CODE>.
	 */
	public Region(final Iterator<? extends Interval> intervals) {
		List<? extends Interval> intervalList = IteratorUtils.toList(intervals);
		this.intervals = intervalList.toArray(new Interval[intervalList.size()]);
		setIntervalList();
	}


	public Region(final Iterator<? extends Interval> intervals, final boolean ordered) {
		this.ordered = ordered;
		List<? extends Interval> intervalList = IteratorUtils.toList(intervals);
		this.intervals = intervalList.toArray(new Interval[intervalList.size()]);
		setIntervalList();
	}

	/**
	 * Create region covering the span from <code>firstPos</code> to <code>lastPos</code>, both inclusive,
	 * on the plus strand for a total of <code>lastPos-firstPos+1</code> positions on the plus strand.
	 * @param firstPos The first position
	 * @param lastPos The last position
	 */
	public Region(final Position firstPos, final Position lastPos) {
		this(firstPos, lastPos, STRAND_PLUS);
	}

	/**
	 * Create region covering the span from <code>firstPos</code> to <code>lastPos</code>, both inclusive,
	 * on a given strand. If both positions are equal, a between interval is created.
	 * @param firstPos The first position
	 * @param lastPos The last position
	 * @param strand The strand 
	 */
	public Region(final Position firstPos, final Position lastPos, final Strand strand) {
		Interval interval;
		if (firstPos.equals(lastPos)) {
			// Equal positions make a BetweenInterval at that position rather than a one-residue
			// simple interval.
			interval = new BetweenInterval(firstPos, firstPos, strand);
		} else {
			interval = new SimpleInterval(firstPos, lastPos, strand);
		}
		intervals = new Interval[1];
		intervals[0] = interval;
		setIntervalList();
	}

	/**
	 * Create region covering the span from <code>firstPos</code> to <code>lastPos</code>, both inclusive,
	 * on the plus strand for a total of <code>lastPos-firstPos+1</code> positions on the plus strand.
	 * @param firstPos The first position
	 * @param lastPos The last position
	 */
	public Region(final int firstPos, final int lastPos) {
		this(firstPos, lastPos, STRAND_PLUS);
	}

	/**
	 * Create region which has the same start and end as the specified circular range, on the plus strand.
	 * @param range CircularRange that describes the region
	 */
	public Region(final CircularRange range) {
		this(range, STRAND_PLUS);
	}

	/**
	 * Create region which has the same start and end as the specified circular range, on the specified strand.
	 * A wrapped range results in two intervals.
	 * @param range CircularRange that describes the region
	 * @param strand The strand of the Region 
	 */
	public Region(final CircularRange range, final Strand strand) {
		if (range.isWrapped()) {
			intervals = new Interval[2];
			// A wrapped range is split at the topology bounds: start up to upperBound, then
			// lowerBound up to end, in that order.
			intervals[0] = Interval.createSimple(range.start(), range.upperBound(), strand);
			intervals[1] = Interval.createSimple(range.lowerBound(), range.end(), strand);
		} else {
			intervals = new Interval[1];
			intervals[0] = Interval.createSimple(range.start(), range.end(), strand);
		}

		setIntervalList();
	}

	/**
	 * Create region having a single interval range covering the span from <code>firstPos</code>
	 * to <code>lastPos</code>, both inclusive, on a given strand for a total of <code>
	 * lastPos-firstPos+1</code> positions. This can be used
	 * if it is known that the returned region actually consist of a single interval range.
	 * @param firstPos The first position
	 * @param lastPos The last position
	 * @param strand The strand 
	 */
	public Region(final int firstPos, final int lastPos, final Strand strand) {
		// Fields are set directly instead of through setIntervalList, so no interval combination
		// runs and the strand is the argument as given rather than one read back from the
		// interval.
		Interval interval = Interval.createSimple(firstPos, lastPos, strand);
		intervals = new Interval[1];
		intervals[0] = interval;
		this.firstPos = interval.getFirstPos();
		this.lastPos = interval.getLastPos();
		this.strand = strand;
	}

	/**
	 * Create region having a set of ranges.
	 * @param intervals intervals to place
	 */
	private Region(final Interval[] intervals) {
		// The array is used as given, without copying; getUnion passes a freshly built one.
		this.intervals = intervals;
		setIntervalList();
	}

	@Override
	public int getEstimatedSizeInBytes() {
		final int ordered = 4;
		final int arraySize = 4 * intervals.length;
		// Example for two intervals: 4 + 8 = 12 references converted to bytes, plus 55 + 44 * 2 =
		// 143.
		return SizeEstimateable.SizeUnit.REFERENCES.toBytes(ordered + arraySize) + BASE_SIZE + INTERVAL_FACTOR * intervals.length;
	}

	private void setIntervalList() {
		// Every constructor that derives its fields goes through here, so no such Region has an
		// empty interval array.
		if (intervals.length == 0) {
			throw new IllegalArgumentException("A new Region should contain at least one interval.");
		}
		calculateFirstAndLastPos();
		calculateStrand();
	}
	
	/**
	 * The first interval's strand seeds the fold, and each further strand is merged in with
	 * RegionTools.getCombinedStrand.
	 */
	private void calculateStrand() {
		strand = intervals[0].getStrand();
		for (int i = 1; i < intervals.length; ++i) {
			strand = RegionTools.getCombinedStrand(strand, intervals[i].getStrand());
		}
	}

	/**
	 * firstPos becomes the position with the smallest getMin and lastPos the one with the largest
	 * getMax over all intervals; on a tie the earlier interval is kept. For intervals 10..20 then
	 * 5..8, firstPos is 5 and lastPos is 20, so the two need not come from the same interval.
	 */
	private void calculateFirstAndLastPos() {
		for (int i = 0; i < intervals.length; i++) {
			final Interval interval = intervals[i];
			if (i == 0) {
				firstPos = interval.getFirstPos();
				lastPos = interval.getLastPos();
			} else {
				if (firstPos.getMin() > interval.getFirstPos().getMin()) {
					firstPos = interval.getFirstPos();
				}
				if (lastPos.getMax() < interval.getLastPos().getMax()) {
					lastPos = interval.getLastPos();
				}
			}
		}
	}

	/**
	 * Returns a {@link Position} object representing the value of the first
	 * position of the <CODE>Region</CODE>.
	 */
	public final Position getFirstPos() {
		return firstPos;
	}

	/**
	 * Returns a {@link Position} object representing the value of the last
	 * position of the <CODE>Region</CODE>.
	 */
	public final Position getLastPos() {
		return lastPos;
	}

	/**
	 * Returns information about the strand that the <CODE>Region</CODE> is on.
	 */
	public final Strand getStrand() {
		return strand;
	}

	/**
	 * Returns true if this Region consists of exactly one Interval. This method
	 * is not to be confused with <code>isSimple</code>. A Region consisting of a
	 * single bond Interval or of a single external Interval is also
	 * categorized as consisting of a single interval.
	 */
	public final boolean isSingleInterval() {
		return intervals.length == 1;
	}

	/**
	 * Get a simple interval which spans the same region as this, on the strand
	 * of this region.
	 */
	public Interval getBoundingInterval() {
		// Gaps between intervals are included in the bounding interval.
		final int start = firstPos.getMin();
		final int end = lastPos.getMax();
		return Interval.createSimple(start, end, strand);
	}

	/**
	 * Returns true if this Region consists of a single simple interval and has
	 * a strand.
	 */
	public final boolean isSimple() {
		if (intervals.length == 1 && strand != null) {
			return intervals[0].isSimple();
		}
		return false;
	}

	/**
	 * This method will return a region which is make up by the union of the two
	 * regions.
	 */
	public final Region getUnion(final Region reg) {
		if (reg == null) {
			return this;
		}
		// Intervals are concatenated as they are, with no merging of overlaps or removal of
		// duplicates. The result is never ordered, whatever the inputs were.
		Interval[] newIntervals = new Interval[intervals.length + reg.intervals.length];
		System.arraycopy(intervals, 0, newIntervals, 0, intervals.length);
		System.arraycopy(reg.intervals, 0, newIntervals, intervals.length, reg.intervals.length);
		return new Region(newIntervals);
	}

	/**
	 * This method will return a region which is the difference between two
	 * regions, or null if nothing remains.
	 */
	public final Region getDifference(final Region reg) {
		if (reg == null) {
			return this;
		}
		Region result = null;

		for (Interval thisInterval : intervals) {
			Region difference = null;
			Iterator<Interval> iterator = reg.getIntervalIterator();
			while (iterator.hasNext()) {
				Interval interval = iterator.next();
				// A null difference means this interval is wholly covered by one interval of reg.
				// It then contributes nothing, and the remaining intervals of reg are skipped.
				Region tempDiff = thisInterval.getDifference(interval);
				if (tempDiff == null) {
					difference = null;
					break;
				}
				if (difference == null) {
					difference = tempDiff;
				} else {
					// What survives every interval of reg is the intersection of the per-interval
					// differences.
					difference = difference.getIntersection(tempDiff);
				}
			}
			
			if (difference != null) {
				if (result == null) {
					result = difference;
				} else {
					result = result.getUnion(difference);
				}
			} 
			
		}

		// Null when every interval was removed.
		return result;
	}

	/**
	 * This method will return a region which is the intersection of the current
	 * region and the way points.
	 */
	public final Region getIntersection(final int startPos, final int endPos) {
		// When the range covers the whole region, the same instance is returned rather than a
		// clipped copy.
		if (startPos <= getFirstPos().getMin() && getLastPos().getMax() <= endPos) {
			return this;
		}
		final List<Interval> intervals = new ArrayList<>();
		for (final Interval interval : this) {
			final Interval intersection = interval.getIntersectionInterval(startPos, endPos);
			if (intersection != null) {
				intervals.add(intersection);
			}
		}
		return intervals.isEmpty() ? null : new Region(intervals);
	}

	/**
	 * This method will return a region which is the intersection of the
	 * specified Region and this.
	 */
	public final Region getIntersection(final Region reg) {
		if (reg == null) {
			return null;
		}

		List<Interval> intersection = CreateList.of();

		for (final Iterator<Interval> iter = getIntervalIterator(); iter.hasNext();) {
			final Interval thisInterval = iter.next();
			// Every pair is intersected, so pieces follow this region's interval order, and
			// overlapping intervals may yield overlapping pieces.
			for (final Interval interval : reg) {
				final Interval temp = thisInterval.getIntersectionInterval(interval);
				if (temp != null) {
					intersection.add(temp);
				}
			}
		}
		if (intersection.isEmpty()) {
			return null;
		}
		return new Region(intersection);
	}
	
	/**
	 * This method will return true, if some part of this Region overlaps another region
	 * @param region The region in question
	 */
	public final boolean isIntersecting(final Region region) {
		// Only the overall bounds are compared, so a region lying in a gap between this region's
		// intervals still counts as intersecting. The comparison is strict: a region starting
		// exactly at this region's last max does not intersect.
		if (getFirstPos().getMin() <= region.getFirstPos().getMin()) {
			return getLastPos().getMax() > region.getFirstPos().getMin();
		} else if (getFirstPos().getMin() >= region.getFirstPos().getMin()) {
			return region.getLastPos().getMax() > getFirstPos().getMin();
		} else {
			return true;
		}
	}

	/**
	 * This method will return the complement region. The complement is computed
	 * for all subregions.
	 */
	public final Region getComplement() {
		final List<Interval> newSubRegions = new ArrayList<>();
		for (final Interval tmp : intervals) {
			// Positions stay the same; only each interval's strand is reversed.
			final Interval newInterval = tmp.getInterval(tmp.getFirstPos(), tmp.getLastPos(), RegionTools.getReverseStrand(tmp.getStrand()));
			newSubRegions.add(newInterval);
		}
		return new Region(newSubRegions);
	}

	/**
	 * This method will return the region with all subregions placed on the
	 * given strand.
	 */
	public final Region getRegionOnStrand(final Strand strand) {
		final List<Interval> newSubRegions = new ArrayList<>();
		for (final Interval i : intervals) {
			newSubRegions.add(i.getIntervalOnStrand(strand));
		}
		return new Region(newSubRegions);
	}

	/**
	 * This method will return the reverse region. The reverse is computed for
	 * all subregions.
	 */
	public final Region getReverse(final int length) {
		final List<Interval> newSubRegions = new ArrayList<>();
		for (final Interval tmp : intervals) {
			// A position p maps to length - p, and each interval's first and last swap so that min
			// stays before max. With length 100, interval 10..20 becomes 80..90.
			final Position newFirst = tmp.getLastPos().getPositionWithNewEnds(length - tmp.getLastPos().getMax(), length - tmp.getLastPos().getMin());
			final Position newLast = tmp.getFirstPos().getPositionWithNewEnds(length - tmp.getFirstPos().getMax(), length - tmp.getFirstPos().getMin());
			final Interval newInterval = tmp.getInterval(newFirst, newLast, tmp.getStrand());
			newSubRegions.add(newInterval);
		}
		// Intervals that ran left to right still do after the flip: 10..20, 30..40 with length 100
		// gives 60..70, 80..90.
		Collections.reverse(newSubRegions);
		return new Region(newSubRegions);
	}

	/**
	 * This will test whether the specified positions intersects with this
	 * region.
	 * 
	 * <PRE>
	 * startPos == endPos -&gt; isInRegion(startPos,true)
	 * startPos &lt; endPos -&gt; any interval of this intersects startPos to endPos
	 * </PRE>
	 */

	public final boolean isIntersecting(final int startPos, final int endPos) {
		// A zero-length range is tested as a point between residues.
		if (endPos < startPos) {
			throw new IllegalArgumentException("endPos (" + endPos + ") less than startPos (" + startPos + ")");
		}
		if (startPos == endPos) {
			return isInRegion(startPos, true);
		}
		for (Interval interval : intervals) {
			if (interval.isIntersecting(startPos, endPos)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests if a given position is in the region.
	 * 
	 * @param pos the position that needs to be checked (inclusive).
	 * @param isBetweenResidues We refer to a position as between residues iff
	 *        the end of one interval is the start of another. In the Genbank
	 *        format representation this is the case if the interval has a
	 *        length of zero.
	 */
	public final boolean isInRegion(final int pos, final boolean isBetweenResidues) {
		for (Interval interval : intervals) {
			if (interval.isInInterval(pos, isBetweenResidues)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an iterator for the subregions of this <CODE>Region</CODE> .
	 * @see #iterator
	 */

	public final Iterator<Interval> getIntervalIterator() {
		// Iterates the internal array directly.
		return IteratorUtils.arrayIterator(intervals);
	}

	/**
	 * Returns an iterator for the subregions of this <CODE>Region</CODE> .
	 */
	@Override
	public Iterator<Interval> iterator() {
		return IteratorUtils.arrayIterator(intervals);
	}
	
	public final boolean contains(Interval interval) {
		for (Interval i : intervals) {
			// Matches by equals only. An interval covered by this region but not equal to one of
			// its intervals gives false.
			if (i.equals(interval)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the <CODE>n</CODE>-th subinterval of this Region
	 * @param n the index
	 */
	public final Interval getIntervalAt(final int n) {
		// n must lie in 0..numIntervals()-1, otherwise ArrayIndexOutOfBoundsException is thrown.
		return intervals[n];
	}

	/**
	 * Returns the number of subintervals of this Region
	 */
	public final int numIntervals() {
		return intervals.length;
	}

	/**
	 * Returns the region shifted the number of basepairs specified. This can
	 * put the start- and endpositions outside the original sequence Note that
	 * circular coordinates should be used.
	 * 
	 * @param offset the number of basepairs to be shifted.
	 * @return the new shifted region
	 */
	public final Region getShifted(final int offset) {
		// A zero offset returns this same instance.
		if (offset == 0) {
			return this;
		}
		final List<Interval> newSubRegions = new ArrayList<>();
		for (final Interval tmp : intervals) {
			final Position first = tmp.getFirstPos().getMovedPosition(offset);
			final Position last = tmp.getLastPos().getMovedPosition(offset);
			final Interval newInterval = tmp.getInterval(first, last, tmp.getStrand());
			newSubRegions.add(newInterval);
		}
		return new Region(newSubRegions);
	}

	/**
	 * Returns a new Region, in which each subregion is left and/or right
	 * expanded. Subregions whose start ends up after their end are dropped;
	 * null is returned if none remain.
	 * 
	 * @param left The number of bases to move the first position of each
	 *        subregion to the left. Can be negative if the region should shrink.
	 * @param right The number of bases to move the last position of each
	 *        subregion to the right. Can be negative if the region should shrink.
	 * @param length The maximum length of the region
	 */

	public final Region getExpanded(final int left, final int right, final int length) {
		final List<Interval> newIntervals = new ArrayList<>();
		for (final Interval tmp : intervals) {
			// left is negated so that a positive value moves the first position towards lower
			// coordinates.
			final Position first = tmp.getFirstPos().getMovedPositionBounded(-left, length);
			final Position last = tmp.getLastPos().getMovedPositionBounded(right, length);
			// Intervals shrunk past empty are dropped rather than kept inverted.
			if (first.getMin() <= last.getMax()) {
				newIntervals.add(tmp.getInterval(first, last, tmp.getStrand()));
			}
		}
		if (newIntervals.size() == 0) {
			return null;
		}
		return new Region(newIntervals);
	}

	/**
	 * Returns a new Region, in which each subregion is left and right expanded.
	 * Same as getExpanded(n,n,length).
	 * @param n The number of bases to expand with, in each end of each
	 *        subregion. Can be negative if the region should shrink.
	 * @param length The maximum length of the region
	 */

	public final Region getExpanded(final int n, final int length) {
		return getExpanded(n, n, length);
	}

	/**
	 * Gets a string representation of the Region in Genbank style, which is easy to understand by users.
	 * A single interval is written as is (wrapped in bond(...) for a bond interval). Multiple intervals
	 * are wrapped in join(...) or order(...), and in complement(...) when the Region is on the minus strand.
	 */
	public String toUserString() {
		final StringBuffer sb = new StringBuffer();

		final Interval firstInterval = intervals[0];
		// Only the first interval decides whether the bond layout is used.
		final boolean bondCase = firstInterval instanceof BondInterval;
		if (isSingleInterval()) {
			if (bondCase) {
				sb.append("bond(");
				sb.append(firstInterval.getGBString(true));
				sb.append(")");
			} else {
				sb.append(firstInterval.getGBString(true));
			}
		} else if (bondCase) {
			if (intervals.length == 2) {
				sb.append("bond(");
				// Per-interval strand text is requested only when the region's strand is
				// undefined.
				sb.append(intervals[0].getGBString(getStrand() == STRAND_UNDEFINED));
				sb.append(",");
				sb.append(intervals[1].getGBString(getStrand() == STRAND_UNDEFINED));
				sb.append(")");
			} else {
				sb.append(ordered ? "order(" : "join(");
				for (int i = 0; i < intervals.length; i++) {
					final Interval interval = intervals[i];
					sb.append("bond(");
					sb.append(interval.getGBString(getStrand() == STRAND_UNDEFINED));
					sb.append(")");
					if (i < intervals.length - 1) {
						sb.append(",");
					}
				}
				sb.append(")");
			}
		} else {
			// complement(...) wraps only multi-interval, non-bond regions. A single interval is
			// written by getGBString(true) with no wrapper.
			if (getStrand() == STRAND_MINUS) {
				sb.append("complement(");
			}
			sb.append(ordered ? "order(" : "join(");
			for (int i = 0; i < intervals.length; i++) {
				final Interval interval = intervals[i];
				sb.append(interval.getGBString(getStrand() == STRAND_UNDEFINED));
				if (i < intervals.length - 1) {
					sb.append(",");
				}
			}
			sb.append(")");
			if (getStrand() == STRAND_MINUS) {
				sb.append(")");
			}
		}
		return sb.toString();
	}

	/**
	 * Determines if this region is wrapping, given a topology of length. This is the case if an interval
	 * starts before the end of the preceding interval, or if an interval extends beyond the topology length.
	 * @param topologyLength Topology (coordinates) within this Region is evaluated
	 */
	public boolean isWrapping(final int topologyLength) {
		for (int i = 0; i < intervals.length; i++) {
			if (i > 0) {
				// Consecutive intervals must not step backwards: an interval whose first max lies
				// before the previous interval's last min marks a wrap.
				if (intervals[i - 1].getLastPos().getMin() > intervals[i].getFirstPos().getMax()) {
					return true;
				}
			}
			// Ending exactly at topologyLength is not wrapping; only going beyond it is.
			if (intervals[i].getLastPos().getMax() > topologyLength) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if this region consists of two intervals, the first ending at the topology length and the
	 * second starting at 0.
	 * @param topologyLength The length of the topology
	 */
	public boolean isSimpleWrappedInterval(final int topologyLength) {
		// With topologyLength 100, intervals x..100 followed by 0..y qualify; the same two in the
		// other order do not.
		return intervals.length == 2 && intervals[0].getLastPos().getMax() == topologyLength && intervals[1].getFirstPos().getMin() == 0;
	}

	/**
	 * Returns the length of the Region.
	 * This length is the sum of the lengths of the Intervals that constitute the Region, excluding external Intervals.
	 * The calculation of the length disregards cases of overlap between Intervals.
	 */
	public final int getSize() {
		int size = 0;
		Iterator< Interval > it = getIntervalIterator();
		while (it.hasNext()) {
			Interval interval =  it.next();
			if (!(interval instanceof ExternalInterval)) {
				// Overlapping intervals are counted twice, and ExternalInterval lengths are left
				// out.
				size += interval.getMaxLength();
			}
		}
		return size;
	}

	/*
	 * Note on immutability: For the Pattern class specifically, the Pattern instances are thread-safe and have no identity. Thus they are immutable from a
	 * functional point of view. The Pattern class does not qualify for the designation of 'immutable', as wouldn't meet the recommendations, but its
	 * functionally immutable.
	 */
	private static final Pattern TO_STRING_PATTERN = Pattern.compile("(" + Strand.TO_SHORT_STRING_PATTERN + ")\\((order:)?(.+)\\)");

	/**
	 * Returns a string representation of the Region of the form
	 * <code>S(order:interval1,interval2,...)</code>, where S is the short string of the strand
	 * (+, ? or -) and <code>order:</code> is only present for ordered regions.
	 * This representation can be parsed by {@link #fromString(String)}.
	 */
	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();

		final Strand strand = getStrand();
		sb.append(strand.toShortString());
		sb.append('(');
		if (ordered) {
			sb.append("order:");
		}

		for (int i = 0; i < intervals.length; i++) {
			final Interval interval = intervals[i];
			sb.append(interval.toString(strand));
			if (i < intervals.length - 1) {
				sb.append(",");
			}
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * Parses a Region from string. The string must match the representation produced by {@link #toString()}.
	 * Null or the string "null" gives null.

	 * @param s the string
	 * @return Region
	 * @throws ParseException the string can not be parsed
	 */
	public static Region fromString(final String s) throws ParseException {
		// String.valueOf((Region) null) is "null", so the text written for a null region parses
		// back to null.
		if (s == null || String.valueOf((Region) null).equals(s)) {
			return null;
		}
		final Matcher matcher = TO_STRING_PATTERN.matcher(s);
		if (!matcher.matches()) {
			throw new ParseException("Cannot parse '" + s + "' as Region. Does not match pattern '" + TO_STRING_PATTERN.pattern() + "'", 0);
		}

		// Cannot be null, since group 1 only matches one of the three short strings.
		final Strand strand = Strand.fromShortString(matcher.group(1));
		final boolean ordered = matcher.group(2) != null;
		final List<Interval> intervalList = intervalsFromString(matcher.group(3), strand);
		if (intervalList.isEmpty()) {
			throw new ParseException("Parses into illegal empty Region: " + s, 0);
		}
		return new Region(intervalList, ordered);
	}

	private static List<Interval> intervalsFromString(final String s, final Strand strand) throws ParseException {
		final List<Interval> result = new ArrayList<Interval>();
		int next;
		// Splits on every comma, so an interval's own text must not contain one. A trailing comma
		// adds nothing.
		for (int offset = 0; offset < s.length(); offset = next + 1) {
			next = s.indexOf(',', offset);
			if (next < 0) {
				next = s.length();
			}

			final String sub = s.substring(offset, next);
			final Matcher m = Strand.TO_SHORT_STRING_PATTERN.matcher(sub);
			// A piece carrying its own strand sign is parsed as is. Otherwise it inherits the
			// region's strand, so with strand + the piece "A" is parsed as "+(A)".
			if (m.lookingAt()) {
				result.add(Interval.fromString(sub));
			} else {
				result.add(Interval.fromString(strand.toShortString() + "(" + sub + ")"));
			}
		}
		return result;

	}

	private final Strand convertInt2Strand(final int strandInteger) {
		Strand strand = null;
		if (strandInteger == Strand.PLUS.value) {
			strand = STRAND_PLUS;
		} else if (strandInteger == Strand.MINUS.value) {
			strand = STRAND_MINUS;
		} else {
			strand = STRAND_UNDEFINED;
		}
		return strand;
	}

	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// An Integer object must follow the default fields in the stream. 1 gives plus, -1 gives
		// minus and any other value gives undefined. ordered is transient and stays false on this
		// path.
		int strandInteger = (Integer) in.readObject();
		if (strandInteger == Strand.PLUS.value) {
			strand = STRAND_PLUS;
		} else if (strandInteger == Strand.MINUS.value) {
			strand = STRAND_MINUS;
		} else {
			strand = STRAND_UNDEFINED;
		}

	}

	/**
	 * Empty constructor. <em>Notice that the {@link #restoreState(Object)} method must be used to set the fields of
	 * a Region created this way.</em>
	 */
	public Region() {

	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		final LeanRegionValue lrv = new LeanRegionValue();
		lrv.ordered = ordered;
		lrv.intervals = intervals;
		return lrv;
	}

	public void restoreState(final Object value) {
		// Only this branch recomputes first, last and strand from the intervals. The other two
		// branches take the stored values as they are.
		if (value instanceof LeanRegionValue) {
			final LeanRegionValue lrv = (LeanRegionValue) value;
			intervals = ArrayTools.downCast(lrv.intervals, Interval.class);
			setIntervalList();
			// Set after setIntervalList, which does not read it.
			ordered = lrv.ordered;
		} else if (value instanceof OrderRegionValue) {
			final OrderRegionValue orderValue = (OrderRegionValue) value;
			firstPos = (Position) orderValue.firstPos;
			lastPos = (Position) orderValue.lastPos;
			strand = convertInt2Strand(orderValue.strand);
			intervals = (Interval[]) orderValue.intervals.toArray(new Interval[orderValue.intervals.size()]);
			ordered = true;
		} else {
			// Any value that is neither of the two types above is cast here. Another type fails
			// with ClassCastException, and null fails on the field access.
			final RegionValue regionValue = (RegionValue) value;
			firstPos = (Position) regionValue.firstPos;
			lastPos = (Position) regionValue.lastPos;
			strand = convertInt2Strand(regionValue.strand);
			intervals = (Interval[]) regionValue.intervals.toArray(new Interval[regionValue.intervals.size()]);
			ordered = false;
		}
	}

	/**
	 * Pre: The intervals array MUST be in a proper state. I.e. you may not make changes to the intervals after having calculated the hashcode.
	 * @return the hash code for this Region.
	 */
	@Override
	public int hashCode() {
		// Zero doubles as "not yet computed", so a region whose hash really is 0 recomputes it on
		// every call. The cache is never cleared, which is why intervals must not change after the
		// first call. Being transient, it starts again at 0 after deserialization.
		if (cachedHashCode != 0) {
			return cachedHashCode;
		}
		final int prime = 31;
		int result = 1;
		// Strand and ordered take no part here or in equals, so regions differing only in the
		// ordered flag are equal and share a hash.
		result = prime * result + ((firstPos == null) ? 0 : firstPos.hashCode());
		result = prime * result + ((intervals == null) ? 0 : Arrays.hashCode(intervals));
		result = prime * result + ((lastPos == null) ? 0 : lastPos.hashCode());
		cachedHashCode = result; 
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Region)) {
			return false;
		}
		final Region other = (Region) obj;
		if (firstPos == null ? other.firstPos != null : !firstPos.equals(other.firstPos)) {
			return false;
		}
		if (lastPos == null ? other.lastPos != null : !lastPos.equals(other.lastPos)) {
			return false;
		}
		// Order matters: the same intervals in another order make the regions unequal.
		return Arrays.equals(intervals, other.intervals);
	}

	/**
	 * Indicates if this region describe same positions as another region,
	 * disregarding whether the underlying Position objects are identical.
	 * @param region Another region
	 * @return if this region describe same positions as another region
	 */
	public boolean extendsOverSamePositionsAs(final Region region) {
		if (this == region) {
			return true;
		}
		if (region == null) {
			return false;
		}
		// Intervals are paired by index, and only their first and last positions are compared.
		// Strand and interval kind are ignored.
		if (intervals.length != region.intervals.length) {
			return false;
		}

		for (int i = 0; i < intervals.length; i++) {
			final Interval thisInterval = intervals[i];
			final Interval otherInterval = region.intervals[i];

			if (!atSamePoint(thisInterval.getFirstPos(), otherInterval.getFirstPos())) {
				return false;
			}
			if (!atSamePoint(thisInterval.getLastPos(), otherInterval.getLastPos())) {
				return false;
			}
		}
		return true;
	}

	/*
	 * Checks if two positions have the same value.
	 */
	private static boolean atSamePoint(final Position pos1, final Position pos2) {
		// Two uncertain positions match when their ranges overlap.
		if (pos1 instanceof UncertainPosition) {
			if (pos2 instanceof UncertainPosition) {
				final Interval interval1 = Interval.createSimple(pos1.getMin(), pos1.getMax());
				final Interval interval2 = Interval.createSimple(pos2.getMin(), pos2.getMax());
				final Region intersection = interval1.getIntersection(interval2);
				return intersection != null;

			}
			// An exact position matches an uncertain one when it lies inside the uncertain range.
			return pos1.getMin() <= pos2.getMin() && pos2.getMin() <= pos1.getMax();
		}
		if (pos2 instanceof UncertainPosition) {
			return pos2.getMin() <= pos1.getMin() && pos1.getMin() <= pos2.getMax();
		}
		// Two exact positions compare by getMin only.
		return pos1.getMin() == pos2.getMin();
	}



	public static final Comparator<Region> ASCENDING_START_COMPARATOR = new RegionComparator();

	private static class RegionComparator implements Comparator<Region> {
		/**
		 * Compares two regions. Regions on the same strand are ordered by start position and then by end position.
		 * Otherwise regions on the plus strand come first, then undefined, then minus.
		 */
		@Override
		public int compare(final Region region0, final Region region1) {
			// A null on either side compares as equal.
			if (region0 == null || region1 == null) {
				return 0;
			}
			if (region0.getStrand() == region1.getStrand()) {
				int res = (region0.getFirstPos().getMin() - region1.getFirstPos().getMin());
				if (res != 0) {
					// These regions are not positioned at same Start point
					return res;
				} else {
					return region0.getLastPos().getMax() - region1.getLastPos().getMax();
				}
			} else {
				// Across strands the order is plus, then undefined, then minus.
				if (region0.getStrand() == STRAND_PLUS) {
					return -1;
				}
				if (region1.getStrand() == STRAND_PLUS) {
					return 1;
				}
				if (region0.getStrand() == STRAND_UNDEFINED) {
					return -1;
				}
				if (region1.getStrand() == STRAND_UNDEFINED) {
					return 1;
				}
				// Reached only when one strand is null, since all three constants are handled
				// above.
				throw new IllegalStateException("Region not comparable");

			}
		}
	}

}
