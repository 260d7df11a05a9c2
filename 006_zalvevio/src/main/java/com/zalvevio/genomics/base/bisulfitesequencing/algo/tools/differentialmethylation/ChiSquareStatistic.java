/*
 * Tests whether all samples in a window share one methylation level, using a chi-square
 * goodness-of-fit test over methylated and unmethylated read counts. Each sample's expected counts
 * come from the window-wide mean methylation level times that sample's coverage. Cells with zero
 * expectation are left out, and the degrees of freedom are the number of contributing samples
 * minus one. Chi-squared distributions are built lazily and cached per degree of freedom in an
 * array sized by the constructor's sample count, so a window must not hold more samples than that.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation;

import com.zalvevio.api.base.util.ArrayTools;

import java.util.Arrays;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.stat.inference.ChiSquareTest;

public class ChiSquareStatistic implements WindowStatistic {

    private final ChiSquareTest chiSqTest;
    private final ChiSquaredDistribution[] chiDist;


    public ChiSquareStatistic(int sampleCount) {
        chiSqTest = new ChiSquareTest();
        chiDist = new ChiSquaredDistribution[sampleCount];
    }


    @Override
    public DifferentiallyMethylatedRegion calculate(Window window) {

        int sampleCount = window.getSampleCount();
        if (sampleCount < 2) {
            return DifferentiallyMethylatedRegion.INSUFFICIENT_SAMPLES_INSTANCE;
        }

        int[] coverageSums = window.getCoverageSums();
        int[] methylatedCoverageSums = window.getMethylatedCoverageSums();
        double methylationLevelMean = window.getMethylationLevelMean();
        double[] expValues = new double[2 * sampleCount];
        long[] obsValues = new long[2 * sampleCount];
        // Starts at -1 so that k contributing samples give k - 1 degrees of freedom.
        int degreesOfFreedom = -1;

        int nonZeroExpCount = 0;
        for (int sampleIndex = 0; sampleIndex < sampleCount; sampleIndex++) {

            long obsM = methylatedCoverageSums[sampleIndex];
            long obsU = coverageSums[sampleIndex] - obsM;
            // Example: with a mean level of 0.5 and a coverage of 10 of which 7 are methylated,
            // the observed counts 7 and 3 are compared against the expected counts 5 and 5.
            double expM = methylationLevelMean * coverageSums[sampleIndex];
            double expU = (1 - methylationLevelMean) * coverageSums[sampleIndex];
            // Zero expected cells are skipped because the chi-square statistic divides by the
            // expected value. A sample with zero coverage adds no cell and no degree of freedom,
            // and a mean of exactly 0 or 1 leaves one cell per sample.
            if (expM > 0) {
                expValues[nonZeroExpCount] = expM;
                obsValues[nonZeroExpCount] = obsM;
                nonZeroExpCount += 1;
            }
            if (expU > 0) {
                expValues[nonZeroExpCount] = expU;
                obsValues[nonZeroExpCount] = obsU;
                nonZeroExpCount += 1;
            }
            if (expM > 0 || expU > 0) {
                degreesOfFreedom += 1;
            }
        }
        // Trim the arrays to the filled cells, because the test uses the whole array length.
        expValues = Arrays.copyOf(expValues, nonZeroExpCount);
        obsValues = Arrays.copyOf(obsValues, nonZeroExpCount);

        double pValue;
        // With fewer than two contributing samples there is no test, and the sentinel -1 is
        // returned.
        if (degreesOfFreedom < 1) {
            pValue = -1d;
        } else {
            if (chiDist[degreesOfFreedom] == null) {
                chiDist[degreesOfFreedom] = new ChiSquaredDistribution(degreesOfFreedom);
            }
            double chiSquare = chiSqTest.chiSquare(expValues, obsValues);
            // This is the upper-tail probability of the statistic under the chi-squared
            // distribution for these degrees of freedom.
            pValue = 1 - chiDist[degreesOfFreedom].cumulativeProbability(chiSquare);
        }

        // Coverage is summed over all samples, with no split into case and control.
        return new DifferentiallyMethylatedRegion(
                window.getInterval(),
                window.getGroupCount(),
                window.getSampleCount(),
                ArrayTools.sum(coverageSums),
                ArrayTools.sum(methylatedCoverageSums),
                pValue);
    }
}
