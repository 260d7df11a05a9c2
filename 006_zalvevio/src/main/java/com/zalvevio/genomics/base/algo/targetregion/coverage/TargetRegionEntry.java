/*
 * Holds one target region together with the metric value that each sample track gives for it.
 * Values are stored by sample name in the order they were added. TargetRegions fills an entry
 * through addMetricValue. toTargetFeature then builds a result feature with the region length,
 * min, max, mean, median and standard deviation of the values, the percentage of samples meeting
 * the threshold, and one annotation per sample. A value that fails its test is wrapped in HTML
 * with a pale red background. RegionValue pairs each value with the length of the region.
 */
package com.zalvevio.genomics.base.algo.targetregion.coverage;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Represents one target region entry, position and metric value for multiple samples.
 *
 */
public class TargetRegionEntry {
    /**
     * Annotation key for the share of samples that meet the threshold. Its value is itself
     * coloured when the percentage requirement is not met.
     */
    private static final String PERCENTAGE_PASSED_KEY = "Percentage of samples passing threshold";
    private static final String COLOR_FAILED = "#faaaaa";
    private final TargetRegionDefinition definition;
    /**
     * A LinkedHashMap, so the per-sample annotations appear in the order the samples were added.
     */
    private final Map<String, RegionValue> sampleToMetricValue;

    public TargetRegionEntry(Feature feature) {
        this.definition = new TargetRegionDefinition(feature);
        this.sampleToMetricValue = new LinkedHashMap<>();
    }

    public TargetRegionDefinition getDefinition() {
        return definition;
    }

    public Region getRegion() {
        return definition.getRegion();
    }

    public int getSampleCount() {
        return sampleToMetricValue.size();
    }

    public Set<String> getSamples() {
        return sampleToMetricValue.keySet();
    }

    /**
     * Each sample may add only one value per region. A second value under the same sample name
     * throws instead of replacing the first.
     */
    public void addMetricValue(String sampleName, Number value) {
        if (sampleToMetricValue.containsKey(sampleName)) {
            throw new IllegalArgumentException("Cannot handle feature \"" + definition.getName() + "\" in sample \"" + sampleName + "\", sample and feature names must be unique.");
        }
        sampleToMetricValue.put(sampleName, new RegionValue(definition.getSize(), value));
    }

    public RegionValue getValue(String sample) {
        return sampleToMetricValue.get(sample);
    }

    /**
     * Example with threshold 30 and percentage 80, where samples hold 20, 35 and 40. Two of the
     * three pass, which is 66.67%, below 80, so the percentage annotation is coloured, and so is
     * the value 20.
     */
    public Feature toTargetFeature(double threshold, double percentage, String metric) {
        Feature f = new Feature(definition.getName(), definition.getRegion(), FeatureTypes.REGION);
        f.setAnnotation("Target region length", definition.getRegion().getSize());

        // Target region :  add aggregate statistics
        final DescriptiveStatistics stats = new DescriptiveStatistics(getMetricValuesArray());
        f.setAnnotation(metric + ", min", stats.getMin());
        f.setAnnotation(metric + ", max", stats.getMax());
        f.setAnnotation(metric + ", mean", stats.getMean());
        // Percentile 50 interpolates between values, so for the two values 10 and 20 the median is
        // 15.
        f.setAnnotation(metric + ", median", stats.getPercentile(50.0)); // Median
        // Commons Math gives the bias-corrected sample standard deviation here, with n − 1 in the
        // denominator.
        f.setAnnotation(metric + ", std dev", stats.getStandardDeviation());
        final String percentagePassed = getValueWithColor(getPercentagePassed(threshold), isAboveThreshold(threshold, percentage));
        f.setAnnotation(PERCENTAGE_PASSED_KEY, percentagePassed);

        // Add sample values
        for (Map.Entry<String, RegionValue> sample : sampleToMetricValue.entrySet()) {
            final RegionValue regionValue = sample.getValue();
            final String coloredValue = getValueWithColor(regionValue.getValue(), regionValue.isAbove(threshold));
            f.setAnnotation(sample.getKey(), coloredValue);
        }
        return f;
    }

    /**
     * The test is greater-or-equal, so 80.0% passes a required percentage of 80.
     */
    public boolean isAboveThreshold(double threshold, double percentage) {
        return getPercentagePassed(threshold) >= percentage;
    }

    /**
     * Counts the samples whose value is at or above the threshold and scales the count to a
     * percentage. With 3 of 4 samples passing the result is 75.0.
     */
    public double getPercentagePassed(double threshold) {
        final int sampleCount = sampleToMetricValue.size();
        final long samplesPassed = sampleToMetricValue.values().stream()
                .filter(n -> n.isAbove(threshold))
                .count();
        // An entry with no samples would otherwise divide by zero, so it reports 0.0.
        if (sampleCount == 0) {
            return 0.0;
        }
        return samplesPassed * 100.0 / sampleCount;
    }

    private double[] getMetricValuesArray() {
        return sampleToMetricValue.values().stream()
                .mapToDouble(RegionValue::getDoubleValue)
                .toArray();
    }

    private String getValueWithColor(Number value, boolean passesThreshold) {
        // A Double is shown with two decimals in the default locale, so 66.666… becomes "66.67".
        // Other Number types are printed unchanged.
        final String stringValue = value instanceof Double ? String.format("%.2f", value) : String.valueOf(value);
        // Passing values are returned as plain text. Failing ones are wrapped in an HTML span with
        // the COLOR_FAILED background.
        return passesThreshold ? stringValue : "<html><span bgcolor=" + COLOR_FAILED + ">" + stringValue + "</span></html>";
    }

    @Override
    public String toString() {
        return definition.toString() + " values: " + sampleToMetricValue.values().toString();
    }

    /**
     * Stores the metric as a Number so that integer values keep their integer form when shown in
     * annotations.
     */
    public static class RegionValue {
        private final int regionLength;
        private final Number metricValue;

        public RegionValue(int regionLength, Number metricValue) {
            this.regionLength = regionLength;
            this.metricValue = metricValue;
        }

        public int getRegionLength() {
            return regionLength;
        }

        public Number getValue() {
            return metricValue;
        }

        public double getDoubleValue() {
            return metricValue.doubleValue();
        }

        /**
         * Inclusive, matching the greater-or-equal test used for the percentage.
         */
        public boolean isAbove(double threshold) {
            return metricValue.doubleValue() >= threshold;
        }

        @Override public String toString() {
            return metricValue.toString();
        }
    }


}
