/*
 * Immutable holder of quality thresholds: a neighborhood radius, a cap on gaps and mismatches, and
 * minimum qualities for the neighborhood and the central position.
 */
package com.zalvevio.api.genomics.base.algo.variation;

public final class Quality {
    public final int neighborhoodRadius;
    public final int maxGapsAndMismatches;
    /**
     * Stored as bytes, so these minimums are limited to the signed range -128 to 127.
     */
    public final byte minNeighborhoodQuality;
    public final byte minCentralQuality;

    public Quality(int neighborhoodRadius, int maxGapsAndMismatches, byte minNeighborhoodQuality, byte minCentralQuality) {
        this.neighborhoodRadius = neighborhoodRadius;
        this.maxGapsAndMismatches = maxGapsAndMismatches;
        this.minNeighborhoodQuality = minNeighborhoodQuality;
        this.minCentralQuality = minCentralQuality;
    }

}
