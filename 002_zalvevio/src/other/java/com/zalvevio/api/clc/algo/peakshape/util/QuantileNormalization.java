/*
 * Builds a lookup table that turns a non-negative integer value into a standard normal score, from
 * counts of how often each value occurs. fromCounts trims trailing zero counts and accumulates a
 * cdf. fromCdf maps each value to the normal quantile of the midpoint of its cumulative range.
 * normalize then indexes the table, sending values past its end to the last entry. The table does
 * not change after construction.
 */
package com.zalvevio.api.clc.algo.peakshape.util;

import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputNormalizer;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;

import java.util.Arrays;

import org.apache.commons.math3.distribution.NormalDistribution;

// transform input data (should be counts of non-negative integer values, or binned non-negative integers) into values
// distributed as a normal distribution
public final class QuantileNormalization implements PKSBoundedInputNormalizer {
    private static final double TOLERANCE = 1e-16;
    /**
     * Shared result for empty or all-zero counts: every value normalizes to 0.
     */
    private static final QuantileNormalization ALL_ZERO = new QuantileNormalization(new double[]{0});
    final double[] quantileNorm;  // normalized value for each input value

    private QuantileNormalization(double[] distributionValues) {
        this.quantileNorm = distributionValues;
    }

    @Override
    public final double normalize(int value) {
        // Values past the table reuse its last entry; with a table of length 3, value 7 returns
        // quantileNorm[2].
        return value < quantileNorm.length ? quantileNorm[value] : quantileNorm[quantileNorm.length - 1];
    }

    @Override
    public final double normalize(double value) {
        // Rounds to the nearest index, so 2.4 reads entry 2 and 2.5 reads entry 3.
        return normalize((int) Math.round(value));
    }

    public final double[] normalize(int[] values) {
        double[] r = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            r[i] = normalize(values[i]);
        }
        return r;
    }

    public final double[] normalize(double[] values) {
        double[] r = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            r[i] = normalize(values[i]);
        }
        return r;
    }

    public static final QuantileNormalization fromCounts(int[] counts) {

        int len = counts.length;
        // strip away trailing (>=0) zeroes
        while (len > 0 && counts[len - 1] == 0) len--;
        if (len == 0) {
            return ALL_ZERO;
        }

        // The cdf covers the whole array, but fromCdf reads only its first len entries.
        return fromCdf(LinearAlgebra.cdf(counts), len);
    }

    public static final QuantileNormalization fromCounts(double[] counts) {
        double[] values = Arrays.copyOf(counts, counts.length); // do not modify the params
        LinearAlgebra.replaceNaNs(values, 0.0);

        int len = counts.length;
        // strip away trailing (>=0) zeroes
        while (len > 0 && counts[len - 1] < TOLERANCE) len--;
        if (len == 0) {
            return ALL_ZERO;
        }

        // Writes the cdf into the copy, so the caller's array is left as it was.
        LinearAlgebra.cdf(values, values);

        return fromCdf(values, len);
    }

    public static final QuantileNormalization fromCdf(double[] cdf, int len) {
        double[] normalizedValues = new double[len];
        NormalDistribution distribution = new NormalDistribution();

        // The first bin's range starts at 0, so its midpoint is cdf[0]/2. A cdf of [0.25, 1.0]
        // gives the probabilities 0.125 and 0.625.
        normalizedValues[0] = distribution.inverseCumulativeProbability(cdf[0] / 2);
        for (int i = 1; i < len; i++) {
            normalizedValues[i] = distribution.inverseCumulativeProbability((cdf[i] + cdf[i - 1]) / 2);

            // all _remaining_ values will also have a cumulative prob ~1 when using the theor quantiles, so calculate this and exit
            if (Double.isInfinite(normalizedValues[i]) || Double.isNaN(normalizedValues[i])) {
                // Entries from i onward copy the last finite score, and the break means they are
                // never computed directly.
                Arrays.fill(normalizedValues, i, normalizedValues.length, i > 0 ? normalizedValues[i - 1] : 0);
                break;
            }
        }

        return new QuantileNormalization(normalizedValues);
    }
}
