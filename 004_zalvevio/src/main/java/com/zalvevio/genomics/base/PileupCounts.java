/*
 * Exposes pileup tallies: size, depth, per-symbol forward, reverse and quality counts and sums,
 * the quality range and indexed counts that PileupFilter reads.
 */
package com.zalvevio.genomics.base;

public interface PileupCounts {
    int getSize();

    int getDepth();

    int getForwardCount(byte symbol);

    int getReverseCount(byte symbol);

    int getQualityCount(byte symbol);

    int getQualitySum(byte symbol);

    int getMinQuality();

    int getMaxQuality();

    int getCountAt(byte symbol, int index);

    int getReverseCountAt(byte symbol, int index);
}
