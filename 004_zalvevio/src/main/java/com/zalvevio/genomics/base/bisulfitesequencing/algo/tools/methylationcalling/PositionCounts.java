/*
 * Keeps per-read-position tallies of total and methylated calls in two parallel arrays sized by
 * the maximum read length. Counts at or beyond that size are dropped on write and read back as
 * zero. Whole instances can be added or subtracted position by position.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

public class PositionCounts {
    private final int size;
    private final long[] totals;
    private final long[] methylatedCounts;

    private PositionCounts() {
        throw new AssertionError();
    }

    private PositionCounts(int size) {
        this.size = size;
        totals = new long[this.size];
        methylatedCounts = new long[this.size];
    }

    public static final PositionCounts create(int maxReadLength) {
        return new PositionCounts(maxReadLength);
    }

    public final int getSize() {
        return size;
    }

    /**
     * The position must not be negative, since only the upper bound is checked.
     */
    void increaseTotal(int position) {
        if (position < size) {
            ++totals[position];
        }
    }

    void increaseMethylated(int position) {
        if (position < size) {
            ++methylatedCounts[position];
        }
    }

    public long getTotal(int position) {
        return position < size ? totals[position] : 0L;
    }

    public long getMethylated(int position) {
        return position < size ? methylatedCounts[position] : 0L;
    }

    /**
     * Loops over this instance's size, so other must be at least as large. Equal sizes come from
     * creating both instances with the same maxReadLength.
     */
    public void add(PositionCounts other) {
        for (int i = 0; i < size; ++i) {
            totals[i] += other.totals[i];
            methylatedCounts[i] += other.methylatedCounts[i];
        }
    }

    public void subtract(PositionCounts other) {
        for (int i = 0; i < size; ++i) {
            totals[i] -= other.totals[i];
            methylatedCounts[i] -= other.methylatedCounts[i];
        }
    }

    @Override
    public String toString() {
        // Finds the last position with any count, so trailing empty positions are not printed.
        // Counts only at positions 0 and 2 print entries 0, 1 and 2.
        int max = 0;
        for (int i = 0; i < size; ++i) {
            if (methylatedCounts[i] > 0 || totals[i] > 0) {
                max = i;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= max; ++i) {
            sb.append(i + ":" + totals[i] + "/" + methylatedCounts[i] + "\t");
        }
        return sb.toString();
    }

}
