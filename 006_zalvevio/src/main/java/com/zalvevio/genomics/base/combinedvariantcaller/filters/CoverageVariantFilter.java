/*
 * Accepts a variant only when the position's coverage lies within minCoverage to maxCoverage, both
 * inclusive. The symbol argument is not consulted.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantInfo;

public class CoverageVariantFilter implements VariantFilter {
    private int minCoverage;
    private int maxCoverage;

    public CoverageVariantFilter(int minCoverage, int maxCoverage) {
        this.minCoverage = minCoverage;
        this.maxCoverage = maxCoverage;
    }

    
    public boolean acceptVariant(VariantInfo info, byte symbol) {
        int coverage = info.getCoverage();
        if (coverage < minCoverage) {
            return false;
        }

        // There is no -1 sentinel here. With max 100, coverage 100 passes and 101 fails.
        if (coverage > maxCoverage) {
            return false;
        }

        return true;
    }
}
