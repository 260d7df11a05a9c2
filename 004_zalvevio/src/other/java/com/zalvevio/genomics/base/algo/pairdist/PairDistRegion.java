package com.zalvevio.genomics.base.algo.pairdist;

import com.zalvevio.api.genomics.base.pairdist.PairDistEstimationStatus;

/**
 * A region with {@link #start} and {@link #end} of the mapping window, and {@link #sum} of pairs that map within the region.
 */
public class PairDistRegion {
    /**
     * These are public and mutable. set and copyFrom overwrite all four fields together.
     */
    public long start, end, sum;
    public PairDistEstimationStatus status;
    
    public PairDistRegion(long start, long end, long sum, PairDistEstimationStatus status) {
        this.set(start, end, sum, status);
    }
    public void set(long start, long end, long sum, PairDistEstimationStatus status) {
        this.start = start;
        this.end = end;
        this.sum = sum;
        this.status = status;
    }
    /**
     * Copies the field values from that. The argument itself is not modified.
     */
    public void copyFrom(PairDistRegion that) {
        this.set(that.start, that.end, that.sum, that.status);
    }
    @Override
    public String toString() {
        return "[PairDistRegion: start=" + start + ", end=" + end + ", sum=" + sum + "]";
    }
}
