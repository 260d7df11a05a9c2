/*
 * Counts occurrences per long index behind one delegate chosen at construction: a dense long array
 * when the range is known and narrow, otherwise a FrequencyDistribution with either a fixed range
 * or a range grown from the indexes seen. Every public method forwards to that delegate. The
 * distribution-based delegates check the range again in finish, so a dynamic counter whose indexes
 * stayed narrow still produces array-backed counts; otherwise finish wraps the distribution
 * itself.
 */
package com.zalvevio.datatypes.bioinformatics.stats;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounter;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;

import java.util.Iterator;

/**
 * {@link IndexedCounter} that chooses the most efficient implementation
 * based on the arguments to the constructor or on the range of the added elements.
 */
final class AdaptiveIndexedCounter implements IndexedCounter {
    private final IndexedCounter delegate;

    /**
     * @param highIndex High index means largest recorded index plus 1.
     */
    AdaptiveIndexedCounter(long lowIndex, long highIndex) {
        // With bounds 5 and 12 the span is 7, so an ArrayCounter with seven slots is used; with
        // bounds 0 and 20000 a FixedRangeCounter is used instead.
        if (canUseArray(lowIndex, highIndex)) {
            delegate = new ArrayCounter((int) lowIndex, (int) highIndex);
        } else {
            delegate = new FixedRangeCounter(lowIndex, highIndex);
        }
    }

    /**
     * Array storage needs the exclusive high bound to fit an int and a span of fewer than 10000
     * slots, which keeps the allocated array small.
     */
    private static boolean canUseArray(long lowIndex, long highIndex) {
        return highIndex <= Integer.MAX_VALUE && highIndex - lowIndex < 10000;
    }

    /**
     * Without bounds the range is tracked from the indexes actually added, so finish can still
     * pick array storage afterwards.
     */
    public AdaptiveIndexedCounter() {
        delegate = new DynamicRangeCounter();
    }

    public void inc(long index) {
        delegate.inc(index);
    }

    public void add(long index, long count) {
        delegate.add(index, count);
    }

    public IndexedCounts finish() {
        return delegate.finish();
    }

    public void addAll(FrequencyDistribution frequencyDistribution) {
        delegate.addAll(frequencyDistribution);
    }

    public void addAll(IndexedCounts otherCounts) {
        delegate.addAll(otherCounts);
    }

    /**
     * Keeps counts in a FrequencyDistribution and reports each touched index through recordIndex,
     * letting subclasses decide what range getLow and getHigh give to finish.
     */
    private static abstract class FrequencyCounterBase implements IndexedCounter {
        private final FrequencyDistribution frequencyDistribution = new FrequencyDistribution();

        public final void inc(long index) {
            add(index, 1);
        }

        public final void add(long index, long count) {
            frequencyDistribution.add(index, count);
            // The index is recorded after the count is stored, for every add and inc, so the
            // tracked range always covers each stored index.
            recordIndex(index);
        }

        protected abstract void recordIndex(long l);

        public final IndexedCounts finish() {
            long lowIndex = getLow();
            long highIndex = getHigh();
            // An empty dynamic counter reports 0 and 0 here, so it finishes as an empty
            // array-backed counts.
            if (canUseArray(lowIndex, highIndex)) {
                ArrayCounter counter = new ArrayCounter((int) lowIndex, (int) highIndex);
                // Each stored entry is copied into the array counter at its own index, so the
                // array-backed result holds the same counts as the distribution.
                for (Iterator<?> iterator = frequencyDistribution.iterator(); iterator.hasNext();) {
                    FrequencyDistribution.Entry e = (FrequencyDistribution.Entry) iterator.next();
                    counter.add(e.getElement(), e.getCount());
                }
                return counter.finish();
            } else {
                return new IndexedCountsBackedByFrequencyDistribution(lowIndex, highIndex, frequencyDistribution);
            }
        }

        public final void addAll(FrequencyDistribution distribution) {
            // Only the incoming minimum and maximum are recorded; for a range kept as min and max,
            // that is enough to cover every index in between.
            if (!distribution.isEmpty()) {
                frequencyDistribution.addAll(distribution);
                recordIndex(distribution.getMin());
                recordIndex(distribution.getMax());
            }
        }

        public void addAll(IndexedCounts otherCounts) {
            long lowIndex = otherCounts.getLowIndex();
            long highIndex = otherCounts.getHighIndex();
            // Every index in the other range is added, zero counts included.
            for (long i = lowIndex; i < highIndex; i++) {
                frequencyDistribution.add(i, otherCounts.getCount(i));
            }
            // An empty range records nothing, so the tracked bounds stay as they were.
            if (lowIndex < highIndex) {
                recordIndex(lowIndex);
                recordIndex(highIndex - 1);
            }
        }

        protected abstract long getLow();

        protected abstract long getHigh();
    }

    /**
     * Only built when canUseArray rejected the bounds, so its finish always takes the distribution
     * branch with the constructor's range.
     */
    private static final class FixedRangeCounter extends FrequencyCounterBase {
        private final long low;
        private final long high;

        public FixedRangeCounter(long lowIndex, long highIndex) {
            low = lowIndex;
            high = highIndex;
        }

        protected void recordIndex(long index) {
            // the range is fixed at construction
        }

        protected long getLow() {
            return low;
        }

        protected long getHigh() {
            return high;
        }
    }

    private static final class DynamicRangeCounter extends FrequencyCounterBase {
        /**
         * Null until the first recorded index; max is kept exclusive, one past the largest index
         * seen.
         */
        private Long min = null;
        private Long max = null;

        public DynamicRangeCounter() {

        }

        protected void recordIndex(long index) {
            if (min == null) {
                min = index;
            } else {
                min = Math.min(min, index);
            }
            if (max == null) {
                // Recording 7 and then 3 gives min 3 and max 8, so finish sees the range 3 to 8.
                max = index + 1;
            } else {
                max = Math.max(max, index + 1);
            }
        }

        protected long getLow() {
            return min == null ? 0 : min;
        }

        protected long getHigh() {
            return max == null ? 0 : max;
        }

    }

    /**
     * Slot i holds the count for index offset plus i; with offset 5, index 8 lands in slot 3.
     */
    private static final class ArrayCounter implements IndexedCounter {
        private final int offset;
        private final long[] counts;

        public ArrayCounter(int lowIndex, int highIndex) {
            counts = new long[highIndex - lowIndex];
            offset = lowIndex;
        }

        public void inc(long index) {
            long adjustedIndex = index - offset;
            counts[(int) adjustedIndex] += 1;
        }

        public void add(long index, long count) {
            long adjustedIndex = index - offset;
            counts[(int) adjustedIndex] += count;
        }

        public IndexedCounts finish() {
            // The finished counts clone this array, so further adds here do not change a result
            // already returned.
            return new IndexedCountsBackedByArray(offset, counts);
        }

        public void addAll(FrequencyDistribution distribution) {
            if (!distribution.isEmpty()) {
                long index = distribution.getMin();
                long maxIndex = distribution.getMax();
                while (index < maxIndex) {
                    long adjustedIndex = index - offset;
                    counts[(int) adjustedIndex] += distribution.getCount(index);
                    index++;
                }
            }
        }

        public void addAll(IndexedCounts otherCounts) {
            long lowIndex = otherCounts.getLowIndex();
            long highIndex = otherCounts.getHighIndex();
            for (long i = lowIndex; i < highIndex; i++) {
                counts[(int) (i - offset)] += otherCounts.getCount(i);
            }
        }
    }
}
