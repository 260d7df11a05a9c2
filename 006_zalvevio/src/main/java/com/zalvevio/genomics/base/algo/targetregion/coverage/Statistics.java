package com.zalvevio.genomics.base.algo.targetregion.coverage;

import com.zalvevio.genomics.base.algo.targetregion.coverage.TargetRegionEntry.RegionValue;

import java.util.Collection;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * There are two types of statistics applied in corrected target region coverage statistics:
 * - which statistic to calculate to find a corrected target region coverage value for each sample
 * - which statistic to consolidate the per sample values into a summary statistic across all samples: min, max, mean, median, stdDev.
 *  Note that std dev does not make sense as a statistic to use for the first step.
 */
public enum Statistics {
    MIN, MAX, MEAN, MEDIAN;

    public static double consolidateValues(Collection<RegionValue> metricValues,
                                           Statistics statistics) {

        // An empty collection gives NaN for every statistic, so the orElse fallbacks below are
        // never reached.
        if (metricValues.size() == 0) {
            return Double.NaN;
        }

        switch (statistics) {
            case MIN:
                return metricValues.stream()
                        .mapToDouble(RegionValue::getDoubleValue)
                        .min()
                        .orElse(Double.NaN);
            case MAX:
                return metricValues.stream()
                        .mapToDouble(RegionValue::getDoubleValue)
                        .max()
                        .orElse(Double.NaN);
            case MEAN:
                // The mean is weighted by region length: 10 over 100 bases and 20 over 300 bases
                // give (1000 + 6000) / 400 = 17.5. If all lengths are zero the result is NaN.
                double weigthedSum = 0;
                int totalWeight = 0;
                for (RegionValue value : metricValues) {
                    weigthedSum += (value.getRegionLength() * (double) value.getDoubleValue());
                    totalWeight += value.getRegionLength();
                }
                return weigthedSum / totalWeight;
            case MEDIAN:
                double[] arrayValues = metricValues.stream()
                        .mapToDouble(RegionValue::getDoubleValue)
                        .toArray();
                DescriptiveStatistics stats = new DescriptiveStatistics(arrayValues);
                // For an even count the median interpolates between the two middle values.
                return stats.getPercentile(50);
            // A constant added without its own case yields NaN.
            default:
                return Double.NaN;
        }
    }
}
