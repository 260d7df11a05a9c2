package com.zalvevio.genomics.base.algo.pairdist;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.genomics.base.pairdist.PairDistEstimationStatus;
import com.zalvevio.api.genomics.base.pairdist.PairDistResult;

/**
 * Estimates mapping distance typical for paired reads given their aligned distances.
 */
public class PairDistEstimator {

    /**
     * Estimate by {@link #estimate}, and then clamp results to sane values.
     * Returned status, if not {@code null}, will correspond to the original {@link PairDistResult#getStatus()};
     * only the interval may be amended by this method.
     */
    public static PairDistResult estimateClamped(FrequencyDistribution fd) {
        PairDistResult result1 = estimate(fd);
        // A null interval is passed through unchanged. Otherwise, clamping happens only when an
        // end lies outside [0, 100000].
        if ((result1.getInterval() != null) && (result1.getInterval().n1 < 0 || result1.getInterval().n2 < 0 || result1.getInterval().n1 > 100000 || result1.getInterval().n2 > 100000)){
            int min, max;
            // For example, n1 = -5 becomes 0 and n2 = 120000 becomes 100000. The status is kept
            // from result1.
            min = Math.min(Math.max(result1.getInterval().n1, 0), 100000);
            max = Math.min(Math.max(result1.getInterval().n2, 0), 100000);
            PairDistResult result2 = new PairDistResult(new DoubleInt(min, max), result1.getStatus());
            return result2;
        }
        return result1;
    }
    
    private static PairDistResult estimate(FrequencyDistribution fd) {
        if (fd == null || fd.isEmpty()) {
            //EDGE CASE - empty data
            return new PairDistResult(null, PairDistEstimationStatus.NO_MATCHES);
        } else {
            PairDistEstimationStatus status;   
            // Totals of 10000 pairs or more count as enough data. Fewer pairs still get an
            // interval, but flagged FEW_MATCHES.
            if (fd.getCummulativeCount() >= 10000) {
                status = PairDistEstimationStatus.EVERYTHING_OKAY;
            } else {
                status = PairDistEstimationStatus.FEW_MATCHES;
            }
            DoubleInt interval = findWindow(fd, 20, 100000);
            return new PairDistResult(interval, status);
        }
    }
    /**
     * @param windowSize Size of width to find.
     * @param expectedDist Expected distance that the data would be observed around.
     * @return Window start coordinate ($1) and end coordinate ($2).
     */
    private static DoubleInt findWindow(FrequencyDistribution fd, int windowSize, int expectedDist) {
        // Four times the hits expected in one window if the total were spread evenly over
        // expectedDist. For example, total 50000, window 20, expectedDist 100000 gives 4 *
        // ceil(10) = 40.
        int minScaledHits = (int) (4.0 * (Math.ceil(1.0 / expectedDist*fd.getCummulativeCount()  * windowSize)));
        int n1 = -1;
        int n2 = -1;
        // Windows start up to windowSize before the smallest value so they can cover it. The start
        // never goes below 0.
        int start = Math.max(0, fd.getMin().intValue() - windowSize);
        int finish = fd.getMax().intValue();
        //lower the hit threshold until a window is found
        while (n1 == -1 || n2 == -1) {
            //iterate start position
            for (long i = start; i <= finish; i++) {
                long count = 0;
                //iterate window from this pos.
                for (long shift = 0; shift < windowSize && i+shift <= finish; shift++) {
                    count += fd.getCount(i + shift);
                }
                // The comparison is strict. n1 keeps the start of the first qualifying window, and
                // n2 moves to the end of the last one.
                if (count > minScaledHits) {
                    if (n1 == -1) {
                        n1 = (int) i;
                    }
                    // n2 may lie beyond fd's max, because the window is counted at its full width.
                    n2 = (int) i + windowSize - 1;
                }
            }
            if (n1 == -1 || n2 == -1) {
                // The threshold drops by one per full pass. The first pass that finds any window
                // sets both n1 and n2, which ends the outer loop.
                minScaledHits--;
            }
        }
        return new DoubleInt(n1, n2);
    }
}
