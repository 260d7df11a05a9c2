/*
 * Converts RPKM values back to integer counts by scaling each entry's RPKM times length so that
 * the smallest positive product equals baselineCount. Entries are then grouped by their rounded
 * count. When the largest group has at least MIN_COUNT_FOR_ASSUMING_NON_TARGETED_PANELS members,
 * every count is instead rescaled so that this group's average maps to baselineCount. Results are
 * written back through setCount, and the entries collection is iterated up to three times, so it
 * must yield the same entries each time.
 */
package com.zalvevio.genomics.base.algo.expression.count;

import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.genomics.base.expression.importer.count.RpkmToCountComputable;
import com.zalvevio.api.genomics.base.expression.importer.count.RpkmToCountComputeStrategy;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.stat.StatUtils;

public class DefaultRpkmToCountComputeStrategy implements RpkmToCountComputeStrategy {

    /**
     * Shared instance; the strategy has no fields, so one instance can serve every caller.
     */
    public static final RpkmToCountComputeStrategy DEFAULT_INSTANCE = new DefaultRpkmToCountComputeStrategy();

    /**
     * Threshold on the size of the most common rounded-count group that switches to the
     * average-based rescaling.
     */
    public static final int MIN_COUNT_FOR_ASSUMING_NON_TARGETED_PANELS = 50;

    @Override
    public void computeCountFromRpkm(Collection<? extends RpkmToCountComputable> entries, int baselineCount){

        // The smallest positive RPKM * length is taken to correspond to baselineCount,
        // which gives the factor to go from RPKM to COUNT.
        double minRpkmTimesExonLength = Double.POSITIVE_INFINITY;
        for (RpkmToCountComputable entry : entries) {
            double rpkm = entry.getRpkm();
            int lengthForRpkm = entry.getLengthForRpkm();
            double rpkmTimesLength = rpkm * lengthForRpkm;
            // Zero or negative products are skipped; if none is positive the minimum stays
            // infinite, the factor becomes zero and every entry ends up with baselineCount.
            if (rpkmTimesLength > 0 && rpkmTimesLength < minRpkmTimesExonLength) {
                minRpkmTimesExonLength = rpkmTimesLength;
            }
        }

        // Example: products 2, 4 and 10 with baselineCount 1 give a factor of 0.5 and decimal
        // counts 1, 2 and 5.
        double sumCountDividedByKiloMillion = baselineCount/ minRpkmTimesExonLength;
        MapOfLists<Integer, Double> integerCountToDecimalCount = MapOfLists.createEmpty();
        for(RpkmToCountComputable entry : entries) {
            double rpkm = entry.getRpkm();
            int lengthForRpkm = entry.getLengthForRpkm();
            double decimalCount = sumCountDividedByKiloMillion * lengthForRpkm* rpkm;
            int count = (int)Math.round(decimalCount);
            // A count rounding to zero is raised to baselineCount before grouping, so its decimal
            // joins the baselineCount group and pulls that group's average down.
            if (count == 0) {
                count = baselineCount;
            }
            integerCountToDecimalCount.add(count, decimalCount);
        }
        Map<Integer,List<Double>> countMap = integerCountToDecimalCount.asMap();
        // Collections.max throws on an empty entry set, so entries must be non-empty; among
        // equally large groups the first in the map's iteration order wins.
        Map.Entry<Integer,List<Double>> withMostDecimals = Collections.max(
                countMap.entrySet(), MostCommonComparator.INSTANCE);
        List<Double> mostDecimals = withMostDecimals.getValue();

        // If many entries share the most common count, rescale so that their average maps to baselineCount
        if (mostDecimals.size() >= MIN_COUNT_FOR_ASSUMING_NON_TARGETED_PANELS) {
            double[] decimalsArray = ArrayUtils.toPrimitive(
                        mostDecimals.toArray(new Double[mostDecimals.size()]));
            double average =  StatUtils.mean(decimalsArray);
                for (RpkmToCountComputable entry : entries) {
                    double rpkm = entry.getRpkm();
                    int lengthForRpkm = entry.getLengthForRpkm();
                    double decimalCount = sumCountDividedByKiloMillion * lengthForRpkm * rpkm;
                    // Example: with baselineCount 1 and a group averaging 1.2, an entry with
                    // decimal 1.2 becomes 1.0 and one with 6.0 becomes 5.0.
                    double scaledDecimalCount = baselineCount * decimalCount/average;

                    int count = (int) Math.round(scaledDecimalCount);
                    if (count == 0) {
                        count = baselineCount;
                    }
                    entry.setCount(count);
                }
        } else {
            // Fall back to plain RPKM to COUNT precision
            for (RpkmToCountComputable entry : entries) {
                double rpkm = entry.getRpkm();
                int lengthForRpkm = entry.getLengthForRpkm();
                double decimalCount = sumCountDividedByKiloMillion * lengthForRpkm * rpkm;
                int count = (int) Math.round(decimalCount);
                if (count == 0) {
                    count = baselineCount;
                }
                entry.setCount(count);
            }
        }

    }

    private static class MostCommonComparator implements Comparator<Map.Entry<Integer,List<Double>>> {
        public static final MostCommonComparator INSTANCE = new MostCommonComparator();

        @Override
        public int compare(Map.Entry<Integer,List<Double>> o1, Map.Entry<Integer,List<Double>> o2) {
            // Orders groups only by how many decimals they hold, ignoring the count key.
            return Integer.compare(o1.getValue().size(), o2.getValue().size());
        }
    }

}
