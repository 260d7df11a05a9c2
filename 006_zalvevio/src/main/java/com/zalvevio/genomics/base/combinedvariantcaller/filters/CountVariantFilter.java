/*
 * Accepts a variant symbol only when its read count is at least minCount and its count divided by
 * the position's coverage is at least minFrequency.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantInfo;

public class CountVariantFilter implements VariantFilter {
    private int minCount;
    private double minFrequency;

    public CountVariantFilter(int minCount, double minFrequency) {
        this.minCount = minCount;
        // Lowered by 1e-9 so that a count ratio equal to minFrequency, but rounded a hair below
        // it, still passes.
        this.minFrequency = minFrequency-1e-9;
    }

    @Override
    public boolean acceptVariant(VariantInfo info, byte symbol) {
        int count = info.getCount(symbol);

        if (count < minCount) {
            return false;
        }

        double freq = (double)count/info.getCoverage();
        if (freq < minFrequency) {
            return false;
        }

        return true;
    }
}
