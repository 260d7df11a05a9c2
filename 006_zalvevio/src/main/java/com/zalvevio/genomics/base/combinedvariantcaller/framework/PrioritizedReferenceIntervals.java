/*
 * Hands out reference intervals one at a time, longest first and, among equal lengths, the one
 * with the higher count first. When a reference variant is recorded for an interval, every waiting
 * interval that overlaps it leaves the queue and is mapped to the same RegionStats. Such an
 * interval is never returned by next, and getRefStats finds the shared stats for it. forReferences
 * builds the queue from the reference RegionStats in a collection. The nested no-split subclass
 * instead answers every lookup with one fixed RegionStats.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.CompareToBuilder;

public class PrioritizedReferenceIntervals implements Iterator<VariantInterval> {
    /**
     * initialIntervals keeps the full sorted order for toString; currentIntervals is the shrinking
     * queue that next and recordAddedReferenceVariant remove from.
     */
    private final List<VariantInterval> initialIntervals;
    private final List<VariantInterval> currentIntervals;
    private final Map<VariantInterval, RegionStats> intervalToRefStats = new HashMap<>();

    public PrioritizedReferenceIntervals(Map<VariantInterval, Integer> intervalToCount) {
        List<Map.Entry<VariantInterval, Integer>> intervalAndCount = new ArrayList<>(intervalToCount.entrySet());
        // With the HashMap that forReferences passes, entries arrive in undefined order and the
        // sort is stable, so intervals tied on both length and count come out in no fixed order.
        Collections.sort(intervalAndCount, LongestThenMostFrequentFirstComparator.INSTANCE);
        initialIntervals = new ArrayList<>(intervalAndCount.size());
        for(Map.Entry<VariantInterval, Integer> entry : intervalAndCount) {
            initialIntervals.add(entry.getKey());
        }
        currentIntervals = new ArrayList<>(initialIntervals);
    }


    @Override
    public boolean hasNext() {
        return currentIntervals.size() > 0;
    }

    @Override
    public VariantInterval next() {
        // Removing index 0 shifts the rest of the ArrayList; on an empty queue it throws
        // IndexOutOfBoundsException, so hasNext must be checked first.
        VariantInterval popped = currentIntervals.remove(0);
        return popped;
    }

    public void recordAddedReferenceVariant(VariantInterval interval, RegionStats refStats) {
        intervalToRefStats.put(interval, refStats);
        Collection<VariantInterval> overlapping = new ArrayList<>();
        for(VariantInterval otherInterval : currentIntervals) {
            if (interval.overlaps(otherInterval)) {
                overlapping.add(otherInterval);
                intervalToRefStats.put(otherInterval, refStats);
            }
        }
        if(overlapping.size() > 0) {
            currentIntervals.removeAll(overlapping);
        }
    }

    public RegionStats getRefStats(VariantInterval interval) {
        return intervalToRefStats.get(interval);
    }

    public boolean isAddedAnyReferenceIntervals() {
        // This becomes true once any interval has been recorded; the no-split subclass never
        // records, so it always reports false.
        return intervalToRefStats.size() > 0;
    }

    @Override
    public String toString() {
        return initialIntervals.toString();
    }

    private static class LongestThenMostFrequentFirstComparator implements Comparator<Map.Entry<VariantInterval, Integer>> {
        static final LongestThenMostFrequentFirstComparator INSTANCE = new LongestThenMostFrequentFirstComparator();

        @Override
        public int compare(Map.Entry<VariantInterval, Integer> o1, Map.Entry<VariantInterval, Integer> o2) {
            // CompareToBuilder orders by length and then by count, both ascending, and the minus
            // sign reverses that, giving for example (length 5, count 7), (5, 2), (3, 10).
            int comparison = new CompareToBuilder()
                    .append(o1.getKey().getLength(), o2.getKey().getLength())
                    .append(o1.getValue(), o2.getValue())
                    .toComparison();
            return -comparison;
        }
    }

    static class NoSplitReferenceIntervals extends PrioritizedReferenceIntervals
    {    
        private RegionStats refStats;
        
        public NoSplitReferenceIntervals(RegionStats refStats)
        {
            // An empty map leaves both lists empty, so toString shows [].
            super(Collections.<VariantInterval, Integer>emptyMap());
            
            this.refStats = refStats;
        }

        @Override
        public void recordAddedReferenceVariant(VariantInterval interval, RegionStats refStats)
        {
            throw new UnsupportedOperationException("Did not expect this to be called");
        }

        @Override
        public boolean hasNext()
        {
            throw new UnsupportedOperationException("Did not expect this to be called");
        }

        @Override
        public VariantInterval next()
        {
            throw new UnsupportedOperationException("Did not expect this to be called");
        }

        @Override
        public RegionStats getRefStats(VariantInterval interval)
        {
            // The same stats are returned for any interval, null included.
            return refStats;
        }
    }
    
    public static PrioritizedReferenceIntervals forReferences(Collection<RegionStats> regionStats)
    {
        Map<VariantInterval, Integer> intervalToCount = new HashMap<>();
        for(RegionStats each : regionStats)
        {
            // Non-reference stats are skipped, so an input with no reference stats gives an empty
            // queue.
            if(each.isReference() == false)
            {
                continue;
            }

            VariantInterval interval = VariantInterval.byAlterationExtent(each);
            int count = each.getCount();
            // A repeated interval, by VariantInterval equality, overwrites the earlier count
            // instead of adding to it.
            intervalToCount.put(interval, count);
        }
        return new PrioritizedReferenceIntervals(intervalToCount);
    }
}
