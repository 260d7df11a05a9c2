package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Iterator;

public class RnaSeqRegionUtils {
    
    /**
     * Check if the region contains the first and last bp of every interval in the other region.
     *
     * @param region
     * @param inside Is inside the region
     * @return True if every interval of inside is contained in the region
     */
    public static boolean isContaining(final Region region, final Region inside) {
        // An inside region with no intervals makes this true.
        Iterator<Interval> ii = inside.getIntervalIterator();
        while(ii.hasNext()){
            if(!isContaining(region, ii.next())){
                return false;
            }
        }
        return true;
    }
        
    public static boolean isContaining(final Region region, final Interval inside) {
        // Only the outer bounds count: the minimum of the first position and the maximum of the
        // last.
        return isContaining(region, inside.getFirstPos().getMin(), inside.getLastPos().getMax());
    }    
        
    /**
     * Tests if a start, end interval is inside a region.
     * If the queried end < start, the inside interval is a wrapper interval
     * @param region Where to look
     * @param start Start of the query start, end
     * @param end End of the query start, end
     * @return True if the region contains the bases
     */
    public static boolean isContaining(final Region region, final int start, final int end) {
        // With one interval this is a plain inclusive range test on that interval's bounds.
        if (region.isSingleInterval()) {
            int startPosition = region.getIntervalAt(0).getFirstPos().getMin();
            int endPosition = region.getIntervalAt(region.numIntervals() - 1).getLastPos().getMax();
            return startPosition <= start && end <= endPosition;
        }
        // start == end also goes to the wrapped branch, not only end < start.
        if (start < end) {
            return containsWrappedGeneNonWrappedRead(region, start, end);
        } else {
            return containsWrappedGeneWrappedRead(region, start, end);
        }
    }
    
    /**
     * Verifies whether one interval of a gene with more than one interval contains a read that is not wrapping.
     */
    private static boolean containsWrappedGeneNonWrappedRead(final Region region, final int first, final int last){
        Iterator<Interval> ii = region.getIntervalIterator();
        while(ii.hasNext()){
            Interval i = ii.next();
            // A non-wrapped read must fit inside a single interval, so a read that spans the gap
            // between two intervals is not contained.
            if(i.getFirstPos().getMin() <= first && i.getLastPos().getMax() >= last){
                return true;
            }
        }
        return false;
    }
    
    /**
     * The gene and the read are wrapped.
     */
    private static boolean containsWrappedGeneWrappedRead(final Region region,  final int first, final int last){
        // This assumes a wrapped gene has exactly two intervals. Example: intervals 900..999 and
        // 0..49 with a read from 950 to 20 gives 950 >= 900 and 20 <= 49, so it is contained.
        assert region.numIntervals() == 2;
        Interval firstInterval = region.getIntervalAt(0);
        Interval lastInterval = region.getIntervalAt(region.numIntervals() - 1);
        return first >= firstInterval.getFirstPos().getMin() && last <= lastInterval.getLastPos().getMax();
    }
}
