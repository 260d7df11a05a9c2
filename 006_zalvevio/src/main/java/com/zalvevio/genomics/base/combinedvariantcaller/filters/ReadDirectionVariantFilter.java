/*
 * Tests whether a variant symbol's reads split between forward and reverse strands differently
 * from the reads summed over symbol codes -1 to 4, using a 2x2 chi-square statistic with two
 * degrees of freedom and a tolerance for each cell. acceptVariant keeps the variant when the
 * resulting p-value is at least the configured significance. The static getTestProbability
 * overloads compute the same p-value through a throwaway instance whose significance of 0.0 is
 * never read.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.filters;

import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantInfo;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;

public class ReadDirectionVariantFilter implements VariantFilter {

    /**
     * Created once per instance with two degrees of freedom, and every p-value of this class is
     * read from it.
     */
    private ChiSquaredDistribution dist;
    private double significance;
    /**
     * Fraction of each expected count that an observed deviation may reach before it adds anything
     * to chi-square.
     */
    private static final double EPSILON = 0.05;

    public ReadDirectionVariantFilter(double significance) {
        this.significance = significance;
        dist = new ChiSquaredDistribution(2);
    }

    public static double getTestProbability(VariantInfo info, byte symbol) {
        return new ReadDirectionVariantFilter(0.0).getDirectionPValue(info, symbol);
    }

    public static double getTestProbability(double fwdCount, double bwdCount, double totalFwdCount, double totalBwdCount) {
        return new ReadDirectionVariantFilter(0.0).getDirectionPValue(fwdCount, bwdCount, totalFwdCount, totalBwdCount);
    }

    private double getDirectionPValue(VariantInfo info, byte symbol) {
        int fwdCount = info.getForwardCount(symbol);
        int bwdCount = info.getReverseCount(symbol);

        int totalFwdCount = 0;
        int totalBwdCount = 0;

        // Codes -1 to 4 inclusive are summed, so the totals also contain the tested symbol's own
        // reads.
        for (byte curSymbol = -1; curSymbol <= 4; curSymbol++) {
            totalFwdCount += info.getForwardCount(curSymbol);
            totalBwdCount += info.getReverseCount(curSymbol);
        }
        return getDirectionPValue(fwdCount, bwdCount, totalFwdCount,totalBwdCount);
    }

    /**
     * Rows are the symbol and the totals, and columns are forward and reverse; each expected cell
     * is its row sum times its column sum over the grand total. Example: 10/10 against 50/50 gives
     * row sums 20 and 100 and a grand total of 120, so the expected forward count is 20*60/120 =
     * 10; every cell matches, chi2 is 0 and the p-value is 1.
     */
    private double getDirectionPValue(double fwdCount, double bwdCount, double totalFwdCount, double totalBwdCount) {
        double totalCount = fwdCount + bwdCount;
        double totalOtherCount = totalFwdCount + totalBwdCount;
        double fullTotal = totalCount + totalOtherCount;

        double chi2 = 0.0;
        double expected = totalCount * (fwdCount + totalFwdCount) / fullTotal;
        double otherExpected = totalOtherCount * (fwdCount + totalFwdCount) / fullTotal;
        // When every count is 0 the expected values are NaN and fail the > 0 test, so chi2 stays 0
        // and the p-value is 1.
        if (expected > 0) {
            chi2 += squaredExpectedEpsilonDiff(fwdCount - expected, expected, EPSILON);
        }
        if (otherExpected > 0) {
            chi2 += squaredExpectedEpsilonDiff(totalFwdCount - otherExpected, otherExpected, EPSILON);
        }
        expected = totalCount * (bwdCount + totalBwdCount) / fullTotal;
        otherExpected = totalOtherCount * (bwdCount + totalBwdCount) / fullTotal;
        if (expected > 0) {
            chi2 += squaredExpectedEpsilonDiff(bwdCount - expected, expected, EPSILON);
        }
        if (otherExpected > 0) {
            chi2 += squaredExpectedEpsilonDiff(totalBwdCount - otherExpected, otherExpected, EPSILON);
        }

        double pvalue = 1.0 - dist.cumulativeProbability(chi2);
        return pvalue;
    }

    /**
     * Shrinks the absolute deviation by epsilon times the expected count, drops the result to 0 if
     * it is negative, and squares it over the expected count. Example: diff 3 and expected 10 give
     * (3 - 0.5)^2 / 10 = 0.625.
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
     * Rejects the variant only when the p-value falls below significance.
     */
    @Override
    public boolean acceptVariant(VariantInfo info, byte symbol) {
        return getDirectionPValue(info, symbol) >= significance;
    }
}
