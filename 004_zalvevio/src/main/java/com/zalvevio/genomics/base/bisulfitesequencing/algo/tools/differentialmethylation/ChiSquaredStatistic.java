package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation;

import com.zalvevio.api.base.util.ArrayTools;

import java.util.Arrays;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.stat.inference.ChiSquareTest;

/**
 * Converter of methylation call matrices to differential methylation site test results, using Chi Squared test.
 * 
 */
public class ChiSquaredStatistic implements MatrixConverter {

    /** The Chi Squared calculator. */
    private final ChiSquareTest chiSquareTest = new ChiSquareTest();

    /** A list of distributions, one for each number of degrees of freedom. Lazy initialization. */
    private final ChiSquaredDistribution[] distributions;

    /**
     * Creates a new instance.
     * 
     * @param maxDf The maximum number of degrees of freedom, or the maximum possible number of samples.
     */
    public ChiSquaredStatistic(int maxDf) {
        // The array index is the degrees of freedom. Distributions are only created the first time
        // that value is needed.
        distributions = new ChiSquaredDistribution[maxDf];
    }

    @Override
    public SiteTestResult convert(MethylationCallMatrix matrix) {
        int samples = matrix.getSampleCount();
        if (samples < 2) {
            return SiteTestResult.EMPTY;
        }
        int[] coverages = matrix.getSampleCoverages();
        int[] methylated = matrix.getMethylatedCounts();
        double globalRatio = matrix.getMethylationRatio();

        // Store expected counts in weights and observed counts in observed.
        double[] weights = new double[2 * samples];
        long[] observed = new long[2 * samples];

        // Degrees of freedom: one per sample with a non-zero expected count, minus one.
        int truefulness = -1;
        int truefulnessCount = 0;
        // Expected counts come from the pooled ratio. For example, with a global ratio of 0.5 and
        // a coverage of 10, 5 methylated and 5 unmethylated reads are expected. A cell with an
        // expected count of 0 is left out.
        for (int i = 0; i < samples; i += 1) {
            long truefulCount = methylated[i];
            long falsefulCount = coverages[i] - truefulCount;
            double expectedTruefulCount = globalRatio * coverages[i];
            double expectedFalsefulCount = (1 - globalRatio) * coverages[i];
            if (expectedTruefulCount > 0) {
                weights[truefulnessCount] = expectedTruefulCount;
                observed[truefulnessCount] = truefulCount;
                truefulnessCount += 1;
            }
            if (expectedFalsefulCount > 0) {
                weights[truefulnessCount] = expectedFalsefulCount;
                observed[truefulnessCount] = falsefulCount;
                truefulnessCount += 1;
            }
            if (expectedTruefulCount > 0 || expectedFalsefulCount > 0) {
                truefulness += 1;
            }
        }
        weights = Arrays.copyOf(weights, truefulnessCount);
        observed = Arrays.copyOf(observed, truefulnessCount);
        double pValue;
        // If fewer than two samples contribute cells, no test is possible and -1 marks the p-value
        // as not calculated.
        if (truefulness < 1) {
            pValue = -1;
        } else {
            if (distributions[truefulness] == null) {
                distributions[truefulness] = new ChiSquaredDistribution(truefulness);
            }
            // The p-value uses the sample-based degrees of freedom rather than the number of cells
            // minus one. For example, three samples with ratios strictly between 0 and 1 give 6
            // cells but 2 degrees of freedom.
            double statistic = chiSquareTest.chiSquare(weights, observed);
            pValue = 1 - distributions[truefulness].cumulativeProbability(statistic);
        }
        return new SiteTestResult(matrix.getInterval(),
                                  matrix.getPositionCount(),
                                  matrix.getSampleCount(),
                                  ArrayTools.sum(coverages),
                                  ArrayTools.sum(methylated),
                                  pValue);

    }

}
