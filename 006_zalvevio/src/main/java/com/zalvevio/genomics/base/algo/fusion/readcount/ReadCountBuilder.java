/*
 * Mutable accumulator for one fusion's counts, starting at zero and filled by ReadCountComputer
 * and ReadCountsBuilder; finish copies the current values into an immutable ReadCount and leaves
 * the builder usable.
 */
package com.zalvevio.genomics.base.algo.fusion.readcount;

public class ReadCountBuilder {

    private int fusionCrossingReads;
    private int totalReadCount;
    private int fusionSpanningReads;
    private int fivePrimeReadCount;
    private int threePrimeReadCount;

    public void setFusionCrossingReads(int fusionCrossingReads) {
        this.fusionCrossingReads = fusionCrossingReads;
    }

    /**
     * Spanning pairs add to both the spanning count and the total, while the five-prime and
     * three-prime methods never change the total.
     */
    public void increasePairedReadFusionCount(int quantity) {
        fusionSpanningReads += quantity;
        totalReadCount += quantity;
    }

    public void increaseFivePrimeReadCount(int quantity) {
        fivePrimeReadCount += quantity;
    }

    public void incrementFivePrimeReadCount() {
        increaseFivePrimeReadCount(1);
    }

    public void increaseThreePrimeReadCount(int quantity) {
        threePrimeReadCount += quantity;
    }

    public void incrementThreePrimeReadCount() {
        increaseThreePrimeReadCount(1);
    }

    public void incrementTotalReadCount() {
        totalReadCount += 1;
    }

    public ReadCount finish() {
        return new ReadCount(fusionCrossingReads, totalReadCount, fusionSpanningReads, fivePrimeReadCount,
            threePrimeReadCount);
    }
}
