/*
 * Immutable value holder for one set of read and base totals under a source name, as built by
 * `CoverageCalculator.computeStats` for all matches and again for filter-included ones.
 */
package com.zalvevio.plugins;

public class CoverageStats {
    private final String name;
    private final int totalReads;
    private final int uniqueReads;
    private final long totalBases;
    private final long uniqueBases;

    CoverageStats(String name, int totalReads, int uniqueReads, long totalBases, long uniqueBases) {
        this.name = name;
        this.totalReads = totalReads;
        this.uniqueReads = uniqueReads;
        this.totalBases = totalBases;
        this.uniqueBases = uniqueBases;
    }

    public String getName() {
        return name;
    }

    public int getTotalReads() {
        return totalReads;
    }

    public int getUniqueReads() {
        return uniqueReads;
    }

    public long getTotalBases() {
        return totalBases;
    }

    public long getUniqueBases() {
        return uniqueBases;
    }
}
