/*
 * Tests whether a variant symbol's reads are spread over five read-position bins on each strand
 * differently from all reads at the site, using a chi-square test on a table of two rows and ten
 * columns with a tolerance for each cell. getPValue(info, symbol) gathers the bin counts and
 * passes them to the array overload. That overload drops empty columns, merges sparse ones, and
 * picks a chi-square distribution from a static table by the remaining degrees of freedom.
 * acceptVariant keeps the variant when that p-value reaches the configured significance, and the
 * static helpers use a throwaway instance.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantInfo;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;

public class ReadPositionVariantFilter implements VariantFilter {

    /**
     * Shared by all instances and built once in the static block; index i holds i + 1 degrees of
     * freedom, so indices 0 to 8 cover the largest case, 10 columns minus one.
     */
    private static ChiSquaredDistribution[] dists;
    private double significance;
    /**
     * The epsilon overload of getPValue overwrites this field, and the new value stays in force
     * for later calls on the same instance.
     */
    private double epsilon = 0.02;

    static {
        dists = new ChiSquaredDistribution[9];
        for (int i = 0; i < dists.length; i++) {
            dists[i] = new ChiSquaredDistribution(i + 1);
        }
    }
    public ReadPositionVariantFilter(double significance) {
        this.significance = significance;
    }

    public static double getTestProbability(VariantInfo info, byte symbol) {
        return new ReadPositionVariantFilter(0.0).getPValue(info, symbol);
    }

    public static double getTestProbability(double[] fwdBinCounts, double[] bwdBinCounts, double[] totalFwdBinCounts, double[] totalBwdBinCounts) {
        return new ReadPositionVariantFilter(0.0).getPValue(fwdBinCounts, bwdBinCounts, totalFwdBinCounts, totalBwdBinCounts);
    }

    private double getPValue(VariantInfo info, byte symbol) {
        // Must match the five bins per strand that the array overload reads.
        int binCount = 5;

        // Read info
        double[] fwdBinCounts = new double[binCount];
        double[] bwdBinCounts = new double[binCount];
        double[] totalFwdBinCounts = new double[binCount];
        double[] totalBwdBinCounts = new double[binCount];

        for (int i = 0; i < binCount; i++) {
            fwdBinCounts[i] = info.getForwardPositionBinCount(symbol, i);
            bwdBinCounts[i] = info.getReversePositionBinCount(symbol, i);
        }
        for (int i = 0; i < binCount; i++) {
            totalFwdBinCounts[i] = 0.0;
            totalBwdBinCounts[i] = 0.0;
        }

        // Totals over codes -1 to 4 include the tested symbol's own reads.
        for (int i = 0; i < binCount; i++) {
            for (byte j = -1; j <= 4; j++) {
                totalFwdBinCounts[i] += info.getForwardPositionBinCount(j, i);
                totalBwdBinCounts[i] += info.getReversePositionBinCount(j, i);
            }
        }
        return getPValue(fwdBinCounts, bwdBinCounts, totalFwdBinCounts, totalBwdBinCounts);
    }

    double getPValue(double epsilon, double[] fwdBinCounts, double[] bwdBinCounts, double[] totalFwdBinCounts, double[] totalBwdBinCounts) {
        this.epsilon = epsilon;
        return getPValue(fwdBinCounts, bwdBinCounts, totalFwdBinCounts, totalBwdBinCounts);
    }

    /**
     * Each array needs at least five entries, and only the first five are read; column i holds
     * forward bin i and column i + 5 holds reverse bin i.
     */
    double getPValue(double[] fwdBinCounts, double[] bwdBinCounts, double[] totalFwdBinCounts, double[] totalBwdBinCounts) {
        double[] otherCounts = new double[10];
        double[] counts = new double[10];
        double totalCount = 0.0;
        double totalOtherCount = 0.0;

        // Sum counts
        for (int i = 0; i < 5; i++) {
            counts[i] = fwdBinCounts[i];
            counts[i+5] = bwdBinCounts[i];
            otherCounts[i] = totalFwdBinCounts[i];
            otherCounts[i+5] = totalBwdBinCounts[i];
        }

        // Starting at -1 makes df the number of columns with any reads minus one; with zero or one
        // such column there is nothing to compare, so the p-value is 1.
        int df = -1;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] != 0 || otherCounts[i] != 0) {
                df++;
            }
        }
        if (df <= 0) {
            return 1.0;
        }

        // Merge the two smallest cells while the smallest holds fewer than 5 counts
        while (df > 2) {
            // Each pass finds the two smallest non-empty columns by combined count and skips empty
            // ones; a value equal to the current minimum replaces it, so on ties the later column
            // becomes min1. Example: combined counts 3, 0, 7, 2 give min1 = 2 at index 3 and min2
            // = 3 at index 0.
            double min1 = 0.0;
            double min2 = 0.0;
            int mini1 = 0;
            int mini2 = 0;
            for (int i = 0; i < counts.length; i++) {
                double c = counts[i] + otherCounts[i];
                if (c != 0) {
                    if (min1 == 0 || c <= min1) {
                        min2 = min1;
                        mini2 = mini1;
                        min1 = c;
                        mini1 = i;
                    } else if (min2 == 0 || c <= min2) {
                        min2 = c;
                        mini2 = i;
                    }
                }
            }
            // Folds the second-smallest column into the smallest and empties it, so the example
            // gives 5 in column 3 and 0 in column 0. Merging stops at df 2 or once the smallest
            // column holds 5 or more reads. df > 2 means at least four non-empty columns, so min2
            // is always found.
            if (min1 < 5) {
                counts[mini1] += counts[mini2];
                otherCounts[mini1] += otherCounts[mini2];
                counts[mini2] = 0;
                otherCounts[mini2] = 0;
                df--;
            } else {
                break;
            }
        }

        // Compute the totals
        for (int i = 0; i < counts.length; i++) {
            totalCount += counts[i];
            totalOtherCount += otherCounts[i];
        }

        double fullTotal = totalCount + totalOtherCount;

        // Emptied columns get an expected count of 0 and are skipped, so they add nothing to chi2.
        double chi2 = 0.0;
        for (int i = 0; i < counts.length; i++) {
            // Expected values from adding observations
            double expected = totalCount * (counts[i] + otherCounts[i]) / fullTotal;
            double otherExpected = totalOtherCount * (counts[i] + otherCounts[i]) / fullTotal;
            if (expected > 0) {
                chi2 += squaredExpectedEpsilonDiff(counts[i] - expected, expected, epsilon);
            }
            if (otherExpected > 0) {
                chi2 += squaredExpectedEpsilonDiff(otherCounts[i] - otherExpected, otherExpected, epsilon);
            }
        }

        // df is between 1 and 9 here, which matches dists[0] to dists[8].
        return 1.0 - dists[df - 1].cumulativeProbability(chi2);
    }

    /**
     * With the default epsilon of 0.02, diff 3 and expected 10 give (3 - 0.2)^2 / 10 = 0.784, and
     * any deviation of 0.2 or less adds 0.
     */
    private double squaredExpectedEpsilonDiff(double diff, double expected, double epsilon) {
        double epsilondiff = Math.abs(diff) - epsilon * expected;
        if (epsilondiff < 0) {
            return 0.0;
        } else {
            return epsilondiff*epsilondiff/expected;
        }
    }
    /**
     * Rejects the variant only when the p-value is below significance.
     */
    @Override
    public boolean acceptVariant(VariantInfo info, byte symbol) {
        return getPValue(info, symbol) >= significance;
    }
}
