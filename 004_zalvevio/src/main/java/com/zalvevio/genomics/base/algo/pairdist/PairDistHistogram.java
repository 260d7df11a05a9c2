package com.zalvevio.genomics.base.algo.pairdist;

import com.zalvevio.api.base.math.FrequencyDistribution;

/**
 * Histogram with functionality sufficient for the pair distance estimation.
 */
public class PairDistHistogram {
    /** Offset to the 0 position. */
    int offset;
    int[] counts;
    
    /**
     * Create a new histogram having the supplied min value and the stored counts.
     * \param min Value of first element in {@code counts}.
     * \param counts Counts array.
     * \p counts will not be copied, and is assumed to be not modified elsewhere.
     */
    public PairDistHistogram(int min, int[] counts) {
        // Index of value v is offset + v. For example, min = 50 stores value 50 at index 0 and
        // value 53 at index 3.
        this.offset = -min;
        this.counts = counts;
    }
    public PairDistHistogram(FrequencyDistribution fd) {
        int min = fd.getMin().intValue(), max = fd.getMax().intValue();
        offset = -min;
        counts = new int[max - min + 1];
        for (Long x : fd.elementSet()) {
            int count = (int) fd.getCount(x);
            // Each element x of fd must lie in [min, max], or this index falls outside the array.
            // Counts are narrowed from long to int.
            counts[offset + x.intValue()] = count;
        }
    }
    
    public int getMin() {
        return -offset;
    }
    public int getMax() {
        return -offset + counts.length;
    }
    public int size() {
        return counts.length;
    }
    public int getCount(int i) {
        // Values outside the stored range read as 0, so callers may loop past either end without
        // checking bounds.
        int ix = offset + i;
        if (ix < 0 || ix >= counts.length) {
            return 0;
        } else {
            return counts[ix];
        }
    }
    public long getTotal() {
        long sum = 0;
        // The loop runs up to getMax() inclusive. That value lies past the array, and getCount
        // returns 0 for it.
        for (int i = getMin(); i <= getMax(); i++) {
            sum += getCount(i);
        }
        return sum;
    }
    /**
     * Returns the average size of elements that are at least {@code threshold}.
     * @param threshold Must be positive, otherwise expect 0, which thus differentiates for lack of data.
     * @param low Lowest value to consider (inclusive)
     * @param high Highest value to consider (inclusive)
     */
    public double getAverageAbove(int threshold, int low, int high) {
        long sum = 0;
        long count = 0; 
        // Only values inside both the stored range and [low, high] are visited.
        for (int i = Math.max(getMin(), low); i <= Math.min(getMax(), high); i++) {
            long x = getCount(i);
            if (x >= threshold) {
                count++;
                sum += x;
            }
        }
        // With a positive threshold, every included count is at least 1, so 0.0 can only mean that
        // no value qualified.
        if (count == 0) {
            return 0.0;
        } else {
            return (double) sum / count;
        }
    }
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = getMin(); i <= getMax(); i++) {
            long count = getCount(i);
            sb.append(i);
            sb.append("=");
            sb.append(count);
            sb.append("; ");
        }
        return sb.toString();
    }
}
