/*
 * Immutable set of significance thresholds for variant calls, with a method that derives a copy in
 * which the advanced limits are switched on or off.
 */
package com.zalvevio.api.genomics.base.algo.variation;

public final class Significance {
    public final int minCoverage;
    public final double minReadFrequency;
    public final int maxCoverage;
    public final int sufficientReadCount;
    public final int requiredReadCount;

    public Significance(int minCoverage, double minReadFrequency, int maxCoverage, int sufficientReadCount, int requiredReadCount) {
        this.minCoverage = minCoverage;
        this.minReadFrequency = minReadFrequency;
        this.maxCoverage = maxCoverage;
        this.sufficientReadCount = sufficientReadCount;
        this.requiredReadCount = requiredReadCount;
    }

    /**
     * Keeps minCoverage and minReadFrequency as they are. When useAdvanced is false, maxCoverage
     * and sufficientReadCount become Integer.MAX_VALUE and requiredReadCount becomes 0. For
     * example, (10, 0.35, 500, 20, 3) with false gives (10, 0.35, MAX_VALUE, MAX_VALUE, 0); with
     * true it gives an equal copy.
     */
    public Significance getAdjustedToUseAdvanced(boolean useAdvanced) {
        return new Significance(
                minCoverage, minReadFrequency,
                useAdvanced ? maxCoverage : Integer.MAX_VALUE,
                useAdvanced ? sufficientReadCount : Integer.MAX_VALUE,
                useAdvanced ? requiredReadCount : 0
        );
    }
}
