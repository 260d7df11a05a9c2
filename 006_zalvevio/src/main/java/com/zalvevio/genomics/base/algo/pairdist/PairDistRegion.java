/*
 * Mutable holder for a distance region's start, end, count sum and estimation status. set
 * overwrites all four fields at once, and set(region) copies another region's values into this
 * one.
 */
package com.zalvevio.genomics.base.algo.pairdist;

import com.zalvevio.api.genomics.base.pairdist.PairDistEstimationStatus;

public class PairDistRegion {
   public long start;
   public long end;
   public long sum;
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

   public void set(PairDistRegion region) {
      this.set(region.start, region.end, region.sum, region.status);
   }

   public String toString() {
      return "[PairDistRegion: start=" + this.start + ", end=" + this.end + ", sum=" + this.sum + "]";
   }
}
