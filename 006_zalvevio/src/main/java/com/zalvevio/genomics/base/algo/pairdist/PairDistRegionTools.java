/*
 * Turns a pair-distance frequency distribution into an interval and a status. The status depends
 * on the total count, and the interval comes from a sliding-window scan. calcPairDistInterval then
 * clamps the interval into 0 to 100000.
 */
package com.zalvevio.genomics.base.algo.pairdist;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.genomics.base.pairdist.PairDistEstimationStatus;
import com.zalvevio.api.genomics.base.pairdist.PairDistResult;

public class PairDistRegionTools {
   private static final int DISTRIBUTION_ESTIMATION_MINIMUM = 10000;
   private static final int MAXIMUM_DISTANCE = 100000;
   private static final int DEFAULT_WINDOW_SIZE = 20;

   public static PairDistResult calcPairDistInterval(FrequencyDistribution fd) {
      PairDistResult realResult = calcRealPairDistIntervalInner(fd);
      // Each out-of-range end is clamped separately, so (-5, 120000) becomes (0, 100000); the
      // status is kept.
      if(realResult.getInterval() != null && (realResult.getInterval().n1 < 0 || realResult.getInterval().n2 < 0 || realResult.getInterval().n1 > 100000 || realResult.getInterval().n2 > 100000)) {
         int min = Math.min(Math.max(realResult.getInterval().n1, 0), 100000);
         int max = Math.min(Math.max(realResult.getInterval().n2, 0), 100000);
         return new PairDistResult(new DoubleInt(min, max), realResult.getStatus());
      }
      return realResult;
   }

   private static PairDistResult calcRealPairDistIntervalInner(FrequencyDistribution fd) {
      if(fd != null && !fd.isEmpty()) {
         PairDistEstimationStatus status;
         // Fewer than 10000 counted distances still yield an interval, flagged FEW_MATCHES.
         if(fd.getCummulativeCount() >= 10000L) {
            status = PairDistEstimationStatus.EVERYTHING_OKAY;
         } else {
            status = PairDistEstimationStatus.FEW_MATCHES;
         }
         return new PairDistResult(getFirstLastSignificantBin(fd, DEFAULT_WINDOW_SIZE, MAXIMUM_DISTANCE), status);
      }
      return new PairDistResult(null, PairDistEstimationStatus.NO_MATCHES);
   }

   private static DoubleInt getFirstLastSignificantBin(FrequencyDistribution fd, int windowSize, int pairDistanceSpan) {
      double count = fd.getCummulativeCount();
      // Four times the count a 20-wide window would get if all counts spread evenly over 100000.
      // Example: 50000 counts give ceil(10) times 4 = 40.
      int significantThreshold = (int)(4.0D * Math.ceil((double)1.0F / (double)pairDistanceSpan * count * (double)windowSize));
      int min = -1;
      int max = -1;
      // The scan starts one window width before the smallest distance, floored at 0, so the first
      // windows overlap its start.
      int minObservedDistance = Math.max(0, fd.getMin().intValue() - windowSize);
      int maxObservedDistance = fd.getMax().intValue();
      while(min == -1 || max == -1) {
         for(long i = (long)minObservedDistance; i <= (long)maxObservedDistance; ++i) {
            long sum = 0L;
            for(long k = 0L; k < (long)windowSize && i + k <= (long)maxObservedDistance; ++k) {
               sum += fd.getCount(i + k);
            }
            // min is the start of the first window above the threshold and max the end of the last
            // one; windows starting at 150 and 400 give 150 to 419.
            if(sum > (long)significantThreshold) {
               if(min == -1) {
                  min = (int)i;
               }
               max = (int)i + windowSize - 1;
            }
         }
         // No window exceeded the threshold; relax it and scan again
         if(min == -1 || max == -1) {
            --significantThreshold;
         }
      }
      return new DoubleInt(min, max);
   }
}
