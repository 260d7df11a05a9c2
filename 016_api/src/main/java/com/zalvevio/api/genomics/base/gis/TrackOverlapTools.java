/*
 * Decides whether two track items overlap by turning each into a region of intervals and testing
 * every pair of intervals with an intersection rule, stopping at the first pair that intersects.
 * Both public methods share that loop and differ only in the rule they pass in.
 */
package com.zalvevio.api.genomics.base.gis;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public class TrackOverlapTools {
    private TrackOverlapTools() {}

    public static boolean isOverlapping(TrackItem<?> item1, TrackItem<?> item2) {
        return isOverlapping(item1, item2, TrackOverlapTools::isIntersecting);
    }

    /**
     * Compared to @func isOverlapping this two functions differ in handling zero length intervals. This check returns true if intervals are zero length and
     * positioned at the end or begin position of the other interval.
     */
    public static boolean isOverlappingZeroLengthOverlapsBorders(TrackItem<?> item1, TrackItem<?> item2) {
        return isOverlapping(item1, item2, TrackOverlapTools::isIntersectingZeroLengthDoesOverlapBorder);
    }

    /**
     * Returns false when either region has no intervals, since neither loop body then runs.
     */
    private static boolean isOverlapping(TrackItem<?> item1, TrackItem<?> item2, IsIntersecting isIntersecting) {

        for (Interval interval1 : toRegion(item1)) {
            // Each interval is widened to the minimum of its first position and the maximum of its
            // last position before testing.
            int startPosForInterval1 = interval1.getFirstPos().getMin();
            int endPosForInterval1 = interval1.getLastPos().getMax();

            for (Interval interval2 : toRegion(item2)) {
                int startPosForInterval2 = interval2.getFirstPos().getMin();
                int endPosForInterval2 = interval2.getLastPos().getMax();

                if (isIntersecting.isIntersecting(startPosForInterval1, endPosForInterval1, startPosForInterval2, endPosForInterval2)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Features and statistical comparison items supply their own region, which may hold several
     * intervals; any other item gets a region built from its start and end.
     */
    private static Region toRegion(TrackItem<?> trackItem) {
        Object value = trackItem.get();
        if (value instanceof Feature) {
            return ((Feature) value).getRegion();
        } else if (value instanceof StatisticalComparisonTrackItem) {
            return ((StatisticalComparisonTrackItem) value).getRegion();
        } else {
            return new Region(trackItem.getStart(), trackItem.getEnd());
        }
    }

    private static boolean isIntersecting(int startPosForInterval1, int endPosForInterval1, int startPosForInterval2, int endPosForInterval2) {
        // Two zero-length intervals at one position overlap; the test below would reject them, as
        // 7..7 against 7..7 gives start2 7 >= end1 7.
        if (startPosForInterval1 == endPosForInterval1 && startPosForInterval2 == endPosForInterval2 && startPosForInterval1 == startPosForInterval2) {
            return true;
        }

        // Touching ends do not overlap: 5..10 and 10..15 give 10 >= 10, and a zero-length 10..10
        // on the border of 5..10 fails the same way.
        if (startPosForInterval2 >= endPosForInterval1 || endPosForInterval2 <= startPosForInterval1) {
            return false;
        }

        return true;
    }

    private static boolean isIntersectingZeroLengthDoesOverlapBorder(int startPosForInterval1, int endPosForInterval1, int startPosForInterval2, int endPosForInterval2) {
        // A zero-length first interval counts when it sits on the other interval's start or end,
        // so 10..10 against 5..10 is true here although the strict rule says false.
        if (startPosForInterval1 == endPosForInterval1 && (startPosForInterval2 == startPosForInterval1 || endPosForInterval2 == endPosForInterval1)) {
            return true;
        }
        // Mirror check for a zero-length second interval, so the result does not depend on
        // argument order.
        if (startPosForInterval2 == endPosForInterval2 && (startPosForInterval1 == startPosForInterval2 || endPosForInterval1 == endPosForInterval2)) {
            return true;
        }
        return isIntersecting(startPosForInterval1, endPosForInterval1, startPosForInterval2, endPosForInterval2);
    }

    /**
     * Common signature of both rules, so either can be passed as a method reference into the
     * shared loop.
     */
    @FunctionalInterface
    private interface IsIntersecting {
        boolean isIntersecting(int startPosForInterval1, int endPosForInterval1, int startPosForInterval2, int endPosForInterval2);

    }
}
