/*
 * Accumulates read statistics for methylation calling: pair and single-read tallies by filter
 * outcome, plus a breakdown of how reads were mapped. The package-private count methods are called
 * during classification, and the public getters expose the totals. add merges another instance
 * field by field, and reset zeroes everything so the instance can be reused.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

public class CallCounts {
    private long totalPairs;
    private long duplicatePairs;
    private long nonSpecificPairs;
    private long includedPairs;

    private long totalSingleReads;
    private long duplicateSingleReads;
    private long nonSpecificSingleReads;
    private long brokenPairSingleReads;
    private long includedSingleReads;

    /**
     * The four As fields form a two-by-two table; getCtMappedSingleReads and
     * getGaMappedSingleReads sum its rows instead of keeping separate fields.
     */
    private long ctMappedPairs;
    private long gaMappedPairs;
    private long ctReadsAsCt;
    private long ctReadsAsGa;
    private long gaReadsAsCt;
    private long gaReadsAsGa;

    /**
     * Adds every counter of other into this one and leaves other unchanged. No field is skipped,
     * so a new counter must be added here and in reset as well.
     */
    public void add(CallCounts other) {

        totalPairs += other.totalPairs;
        duplicatePairs += other.duplicatePairs;
        nonSpecificPairs += other.nonSpecificPairs;
        includedPairs += other.includedPairs;

        totalSingleReads += other.totalSingleReads;
        duplicateSingleReads += other.duplicateSingleReads;
        nonSpecificSingleReads += other.nonSpecificSingleReads;
        brokenPairSingleReads += other.brokenPairSingleReads;
        includedSingleReads += other.includedSingleReads;

        ctMappedPairs += other.ctMappedPairs;
        gaMappedPairs += other.gaMappedPairs;
        ctReadsAsCt += other.ctReadsAsCt;
        ctReadsAsGa += other.ctReadsAsGa;
        gaReadsAsCt += other.gaReadsAsCt;
        gaReadsAsGa += other.gaReadsAsGa;

    }

    public long getTotalPairs() {
        return totalPairs;
    }

    public long getDuplicatePairs() {
        return duplicatePairs;
    }

    public long getNonSpecificPairs() {
        return nonSpecificPairs;
    }

    public long getIncludedPairs() {
        return includedPairs;
    }

    public long getTotalSingleReads() {
        return totalSingleReads;
    }

    public long getDuplicateSingleReads() {
        return duplicateSingleReads;
    }

    public long getNonSpecificSingleReads() {
        return nonSpecificSingleReads;
    }

    public long getBrokenPairSingleReads() {
        return brokenPairSingleReads;
    }

    public long getIncludedSingleReads() {
        return includedSingleReads;
    }

    public long getCtMappedPairs() {
        return ctMappedPairs;
    }

    public long getGaMappedPairs() {
        return gaMappedPairs;
    }

    /**
     * Derived rather than stored: for example, 3 ctReadsAsCt plus 2 ctReadsAsGa gives 5.
     */
    public long getCtMappedSingleReads() {
        return ctReadsAsCt + ctReadsAsGa;
    }

    public long getCtReadsAsCt() {
        return ctReadsAsCt;
    }

    public long getCtReadsAsGa() {
        return ctReadsAsGa;
    }

    public long getGaMappedSingleReads() {
        return gaReadsAsCt + gaReadsAsGa;
    }

    public long getGaReadsAsCt() {
        return gaReadsAsCt;
    }

    public long getGaReadsAsGa() {
        return gaReadsAsGa;
    }

    /**
     * Must list the same fields as add, or a reset instance keeps stale values.
     */
    void reset() {
        totalPairs = 0;
        duplicatePairs = 0;
        nonSpecificPairs = 0;
        includedPairs = 0;

        totalSingleReads = 0;
        duplicateSingleReads = 0;
        nonSpecificSingleReads = 0;
        brokenPairSingleReads = 0;
        includedSingleReads = 0;

        ctMappedPairs = 0;
        gaMappedPairs = 0;
        ctReadsAsCt = 0;
        ctReadsAsGa = 0;
        gaReadsAsCt = 0;
        gaReadsAsGa = 0;
    }

    /**
     * Each pair-level counter also moves the single-read counter of the same category by two, one
     * per mate. For example, after 4 countTotal calls and 3 countTotalSingle calls, totalPairs is
     * 4 and totalSingleReads is 11.
     */
    void countTotal() {
        ++this.totalPairs;
        this.totalSingleReads += 2;
    }

    void countDuplicate() {
        ++this.duplicatePairs;
        this.duplicateSingleReads += 2;
    }

    void countNonSpecific() {
        ++this.nonSpecificPairs;
        this.nonSpecificSingleReads += 2;
    }

    void countIncluded() {
        ++this.includedPairs;
        this.includedSingleReads += 2;
    }

    /**
     * Only pair counters exist for the mapped direction; single reads go through the four
     * countXAsY methods instead.
     */
    void countCtMapped() {
        ++this.ctMappedPairs;
    }

    void countGaMapped() {
        ++this.gaMappedPairs;
    }

    void countTotalSingle() {
        ++this.totalSingleReads;
    }

    void countDuplicateSingle() {
        ++this.duplicateSingleReads;
    }

    void countNonSpecificSingle() {
        ++this.nonSpecificSingleReads;
    }

    /**
     * Has no pair counterpart, so broken pairs are counted only as single reads.
     */
    void countBrokenPair() {
        ++this.brokenPairSingleReads;
    }

    void countIncludedSingle() {
        ++this.includedSingleReads;
    }

    void countCtAsCt() {
        ++this.ctReadsAsCt;
    }

    void countCtAsGa() {
        ++this.ctReadsAsGa;
    }

    void countGaAsCt() {
        ++this.gaReadsAsCt;
    }

    void countGaAsGa() {
        ++this.gaReadsAsGa;
    }

}
