/*
 * Compares intervals by first-position minimum, then last-position minimum: starts 5 and 5 tie, so
 * ends 9 and 12 decide, giving 9 - 12 = -3.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;

import java.util.Comparator;

final class IntervalSpanComparator implements Comparator<Interval> {

    @Override
    public int compare(Interval interval, Interval interval1) {
		int diff = interval.getFirstPos().getMin()- interval1.getFirstPos().getMin();
        if (diff!=0) {
            return diff;
        }
		return interval.getLastPos().getMin()- interval1.getLastPos().getMin();
    }
}
