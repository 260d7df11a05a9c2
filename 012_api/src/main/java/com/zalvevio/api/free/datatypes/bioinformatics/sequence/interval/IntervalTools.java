package com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval;

import com.zalvevio.api.base.math.misc.CircularRange;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class IntervalTools
{	
	private IntervalTools(){}

    /**
     * Returns an Interval moved by offset.
     *
     * @param source
     * @param offset
     * @return the moved interval
     */
    public static Interval getMovedInterval(Interval source, int offset)
    {
        Position firstPos = source.getFirstPos().getMovedPosition(offset);
        Position lastPos = source.getLastPos().getMovedPosition(offset);
        // source.getInterval keeps the concrete Interval subclass of the source, and the source's
        // strand is passed through unchanged.
        return source.getInterval(firstPos, lastPos, source.strand);
    }
    
    /**
     * Returns an Interval moved by offset, but with firstPos and lastPo limited by bound
     *
     * @param source
     * @param offset
     * @param bound
     * @return the moved interval
     */
    public static Interval getMovedIntervalBounded(Interval source, int offset, int bound) {
    	Position firstPos = source.getFirstPos().getMovedPositionBounded(offset, bound);
    	Position lastPos = source.getLastPos().getMovedPositionBounded(offset, bound);
    	return  source.getInterval(firstPos, lastPos, source.strand);
    }
    /**
     * Returns true if a given interval only includes indices within the bounds 
     * ie. equal or greater than zero and less than len
     *
     * @param source
     * @param len
     * @return true if within bounds
     */

	public static boolean isWithinBounds(Interval source, int len) {
        Position firstPos = source.getFirstPos();
        Position lastPos = source.getLastPos();
		// The upper check accepts a last max equal to len. With len 100, an interval ending at max
		// 100 still counts as within bounds.
		return 0 <= firstPos.getMin() && lastPos.getMax() <= len;
	}



    /**
     * Returns true if the given interval is completely inside the given circular range
     *
     * @param interval
     * @param range
     * @return true if inside the range
     */
    public static boolean intervalIsInside(Interval interval, CircularRange range) {
        int start = interval.getFirstPos().getMin();
        int end = interval.getLastPos().getMax();
        return range.contains(start, end);
    }



    /**
     * Returns true if the given interval is completely outside the given circular range
     *
     * @param interval
     * @param range
     * @return true if outside the range
     */
    public static boolean intervalIsOutside(Interval interval, CircularRange range) {
        int start = interval.getFirstPos().getMin();
        int end = interval.getLastPos().getMax();
        // Outside is tested as containment in the complement range. It uses the same span as
        // intervalIsInside, from the first min to the last max.
        return range.complement().contains(start, end);
    }



    /**
     * Splits the given interval according to the current separators
     * @param interval the interval
     * @param separators a list of unique, sorted separators
     * @return a region made of the generated intervals
     */
    public static Region getSlicedRegion(Interval interval, int[] separators)
    {
        List<Interval> intervals = new ArrayList<Interval>();
        final IntegerList seps;

        {
            seps = IntegerCollections.mutableListOf();
            final int min = interval.getFirstPos().getMin();
            final int max = interval.getLastPos().getMax();
            // Only separators strictly between min and max are kept, and the break relies on the
            // separators being sorted. With min 10, max 30 and separators {5, 10, 20, 30, 40},
            // only 20 is kept.
            for (int i : separators)
                if (i > min) {
                    if (max <= i)
                        break;
                    else seps.add(i);

                }
        }

        {
            Position start = interval.getFirstPos();

            // Each kept separator ends one piece and starts the next, so the example gives
            // first..20 and 20..last. With no separator kept, the region holds one interval with
            // the original first and last positions.
            for (int i = 0, n = seps.size();i < n;i++) {

                Position end = SimplePosition.valueOf(seps.get(i));
                intervals.add(interval.getInterval(start, end, interval.getStrand()));
                start = end;
            }
            intervals.add(interval.getInterval(start, interval.getLastPos(), interval.getStrand()));
            return new Region(intervals);
        }
    }

	/**
	 * Comparator capable of comparing two objects of the Interval class
	 * on ascending first position
	 */
	public static final Comparator<Interval> ASCENDING_FIRST_POSITION_COMPARATOR = new Comparator<Interval>()
	{
		public int compare(Interval i1, Interval i2)
		{
			// A null on either side compares equal to anything rather than throwing.
			if (i1 == null || i2 == null)
			{
				return 0;
			}

			if (i1.getStrand() != i2.getStrand())
			{
				// Different strands put plus first, then undefined. Two other distinct strands
				// cannot be ordered and throw.
				if (i1.getStrand() == Region.STRAND_PLUS)
					return -1;
				else if (i2.getStrand() == Region.STRAND_PLUS)
					return 1;
				else if (i1.getStrand() == Region.STRAND_UNDEFINED)
					return -1;
				else if (i2.getStrand() == Region.STRAND_UNDEFINED)
					return 1;
				throw new IllegalStateException("Region not comparable");
			}

			// With equal strands, the order is by first min, with ties broken by last max.
			int res = i1.getFirstPos().getMin() - i2.getFirstPos().getMin();
			if (res != 0)
				return res;
			return i1.getLastPos().getMax() - i2.getLastPos().getMax();
		}

	};
}
