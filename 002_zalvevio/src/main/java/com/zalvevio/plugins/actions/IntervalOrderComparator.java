/*
 * Orders intervals by the minimum of their first position and, on a tie, by the minimum of their
 * last position, returning the plain difference.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;

import java.util.Comparator;

final class IntervalOrderComparator implements Comparator<Interval> {

    @Override
	public int compare(Interval int1, Interval int2) {
		int p1min = int1.getFirstPos().getMin();
		int p2min = int2.getFirstPos().getMin();
		int diff = p1min-p2min;
		if (diff!=0)
			return diff;
		int p1max = int1.getLastPos().getMin();
		int p2max = int2.getLastPos().getMin();
		return p1max-p2max;
	}
}
