package com.zalvevio.genomics.base.algo.fusion.readcount;

/**
 * Immutable read counts for one fusion. The total counts reads overlapping a fusion area plus
 * paired-read fusion counts. The 5' and 3' counts also include the fusion's base and unaligned-end
 * read counts, so they need not add up to the total.
 */
public class ReadCount {

    private final int fusionCrossingReads;
    private final int totalReadCount;
    private final int fusionSpanningReads;
    private final int fivePrimeReadCount;
    private final int threePrimeReadCount;

    public ReadCount(int fusionCrossingReads, int totalReadCount, int fusionSpanningReads, int fivePrimeReadCount,
        int threePrimeReadCount) {
        this.fusionCrossingReads = fusionCrossingReads;
        this.totalReadCount = totalReadCount;
        this.fusionSpanningReads = fusionSpanningReads;
        this.fivePrimeReadCount = fivePrimeReadCount;
        this.threePrimeReadCount = threePrimeReadCount;
    }

    public int getFusionCrossingReads() {
        return fusionCrossingReads;
    }

    public int getTotalReadCount() {
        return totalReadCount;
    }

    public int getFusionSpanningReads() {
        return fusionSpanningReads;
    }

    /**
     * The read count for the part of the fusion on the 5' side of the fusion area (bounds given by
     * {@link ReadCountComputer}).
     */
    public int getFivePrimeReadCount() {
        return fivePrimeReadCount;
    }

    /**
     * The read count for the part of the fusion on the 3' side of the fusion area (bounds given by
     * {@link ReadCountComputer}).
     */
    public int getThreePrimeReadCount() {
        return threePrimeReadCount;
    }
}
