/*
 * Converts per-sample count arrays into counts per million, optionally on a log2 scale with a
 * prior count added, and computes each tag's average log2 CPM across samples. getCpm works out
 * each sample's library size, lets getAdjustedCounts add the prior, then scales every count by one
 * million over the library size. aveLogCPM instead fits a single-group negative binomial model per
 * tag through glmOneGroup. Library sizes act as offsets in that fit, and the fitted natural-log
 * rate is turned into log2 CPM.
 */
package com.zalvevio.api.clc.math.stats.normalization;

import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.MathArrayTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.util.MathArrays;

public final class CpmCalculator {
    
    /**
     * Upper limit on scoring steps per tag in glmOneGroup; a tag that has not converged keeps its
     * value after the last step.
     */
    private static final int MAX_ITERATIONS = 50;
    private static final double PRIOR_COUNT = 2;
    /**
     * Fixed negative binomial dispersion, so the variance of a count with mean mu is mu * (1 +
     * 0.05 * mu).
     */
    private static final double DISPERSION = 0.05;
    /**
     * Serves both as the threshold below which a count is treated as zero and as the convergence
     * limit on the step size.
     */
    private static final double TOLERANCE = 1e-10;
    
    private CpmCalculator() {} // Not to be instantiated
    
    static List<double[]> getCpm(List<double[]> counts, final double priorCount, List<Double> normFactors, final boolean log) {
        if (counts.isEmpty()) {
            return new ArrayList<>();
        }
        if (normFactors != null && counts.size() != normFactors.size()) {
            throw new IllegalArgumentException(counts.size() + " samples, but " + normFactors.size() + " normalization factors");
        }
        // A library size is the sum of the finite counts in a sample, times its factor when
        // factors are given; a sample array with no elements makes getAsDouble throw.
        final double[] libSizes = IntStream.range(0, counts.size())
            .mapToDouble(i ->
                Arrays.stream(counts.get(i))
                .reduce((x, y) -> Double.isFinite(y) ? (x + y) : x).getAsDouble() * (normFactors == null ? 1 : normFactors.get(i))
            ).toArray();
        // Must run before the division below, because it enlarges the entries of libSizes in
        // place.
        List<double[]> adjustedCounts =  getAdjustedCounts(priorCount, counts, libSizes);
        // A zero library size gives 0, and a zero CPM stays 0 instead of becoming negative
        // infinity under log.
        return IntStream.range(0, libSizes.length).mapToObj(i ->
            Arrays.stream(adjustedCounts.get(i)).map(j -> libSizes[i] == 0 ? 0 : j * 1e6 / libSizes[i]).map(c -> c == 0 ? 0 :  (log ? NumericTools.log2(c) : c)).toArray()
            ).collect(Collectors.toList());
    }


    public static List<double[]> getAdjustedCounts(final double priorCount, List<double[]> counts, double[] libSizes) {
        // The counts are copied, so the caller's arrays are not changed; libSizes, however, is
        // modified.
        List<double[]> adjustedCounts = counts.stream().map(j -> Arrays.copyOf(j, j.length)).collect(Collectors.toList());
        if (priorCount != 0) {
            double avLibSize = Arrays.stream(libSizes).average().getAsDouble();
            // The prior scales with library size. For example, sizes {1e6, 3e6} with priorCount 2
            // average 2e6, which gives priors {1, 3}.
            double[] prior = Arrays.stream(libSizes).map(l -> l * priorCount / avLibSize).toArray();
            for (int i = 0; i < prior.length; i++) {
                double[] countsInSample = adjustedCounts.get(i);
                ArrayTools.add(countsInSample, 0, countsInSample.length, prior[i]);
                // With the example priors, the library sizes become 1e6+2 and 3e6+6.
                libSizes[i] += 2 * prior[i];
            }
        }
        return adjustedCounts;
    }
    
    public static List<double[]> getTmmAdjustedCpm(List<double[]> counts, List<Double> normFactors) {
        return getCpm(counts, 0, normFactors, false);
    }

    public static List<double[]> getTmmAdjustedModeratedLogCpm(List<double[]> counts, List<Double> normFactors, double priorCount) {
        return getCpm(counts, priorCount, normFactors, true);
    }

    /**
     * Calculate average log2(counts per million), averaged over samples. Return a vector
     * with one entry per tag.
     * @param counts A 2D array having tags as rows and samples as columns
     * @param librarySizes The library size of each sample
     * @return Average log2(counts per million) per tag
     */
    public static double[] aveLogCPM(double[][] counts, double[] librarySizes) {
        // Proportional to average library size
        double[] prior = MathArrays.scale(PRIOR_COUNT, MathArrayTools.divide(librarySizes, ArrayTools.avg(librarySizes)));;
        // Log total size of each sample plus fixed prior
        double[] logSums = MathArrayTools.log(MathArrayTools.ebeSum(new double[][]{librarySizes, MathArrays.scale(PRIOR_COUNT, prior)}));
        // Fit counts to the model for each tag separately and calculate the dispersions
        double[] avLogCpm = MathArrayTools.divide(MathArrayTools.add(glmOneGroup(MathArrayTools.addColumnToMatrix(counts, prior), logSums), Math.log(1e6)), Math.log(2));
        return avLogCpm;
    }

    /**
     * Here counts[j][i] is sample j and tag i, and offsets holds one log library size per sample.
     */
    private static double[] glmOneGroup(double[][] counts, double[] offsets) {
        int nGenes = counts[0].length;
        int nSamples = counts.length;
        // Fitted values
        double[] fitted = new double[nGenes];
        // Note that this function will perform a separate optimization
        // per tag because there is only one group
        for (int i = 0; i < nGenes; i++) {
            double AveLibrarySize = 0;
            for (int j = 0; j < nSamples; j++) {
                // Only counts above TOLERANCE feed the starting mean. A tag with none of them is
                // fitted as negative infinity.
                if (counts[j][i] > TOLERANCE) {
                    AveLibrarySize += counts[j][i] / Math.exp(offsets[j]);
                }
            }
            if (AveLibrarySize <= 0) {
                fitted[i] = Double.NEGATIVE_INFINITY;
            } else { // AveLibrarySize > 0
                // The start is the log of the mean of count / library size, so the first step is
                // already near the optimum.
                fitted[i] = Math.log(AveLibrarySize / (double) nSamples);
                // Maximize likelihood with a fixed dispersion
                for (int j = 0; j < MAX_ITERATIONS; j++) {
                    double dl = 0, info = 0;
                    for (int k = 0; k < nSamples; k++) {
                        double mu = Math.exp(fitted[i] + offsets[k]);
                        double vphi = 1 + mu * DISPERSION;
                        dl += (counts[k][i] - mu) / vphi;
                        info += mu / vphi;
                    }
                    // This is a Fisher scoring step on the log rate. For one sample with count 10
                    // and offset ln(1e6), mu equals 10, dl is 0, and the loop stops at once.
                    double change = dl / info;
                    fitted[i] += change;
                    if (Math.abs(change) < TOLERANCE) {
                        break;
                    }
                }
            }
        }            

        return fitted;
    }

}
