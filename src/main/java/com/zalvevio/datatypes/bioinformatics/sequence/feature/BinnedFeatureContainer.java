package com.zalvevio.datatypes.bioinformatics.sequence.feature;

/**
 * A feature container that keeps its features in bins.
 */
public interface BinnedFeatureContainer {

    /**
     * A hint at the largest bin. Integer.MIN_VALUE leaves the bin size to heuristics.
     */
    int getMaximumBinSize();
}
