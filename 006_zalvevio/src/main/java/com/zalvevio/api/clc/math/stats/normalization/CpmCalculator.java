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

/**
 * 
 * Methods necessary to calculate counts-per-million (CPM), or "effective" CPM
 * including normalization factors. These methods are used to calculate the
 * dispersion estimates (EdgeR). Note that the CPM calculator does not handle
 * arbitrary offsets.
 *
 */
public final class CpmCalculator {
    /**
     * Cap on Newton steps per tag in glmOneGroup. A tag that has not converged after 50 steps
     * keeps its last estimate.
     */
    private static final int MAX_ITERATIONS = 50;

    /**
     * The amount to add.
     */
    private static final double PRIOR_COUNT = 2;

    /** The dispersion. */
    private static final double DISPERSION = 0.05;
    /**
     * Used twice: counts at or below it are ignored when seeding beta, and a Newton step smaller
     * than it ends the iterations.
     */
    private static final double TOLERANCE = 1e-10;

    private CpmCalculator() {
    }

    /**
     * Calculates CPM and logCPM values (depending on the input parameters)
     * 
     * @param counts
     *            counts per sample (first level in list), per tag (second level is values within the arrays)
     * @param prior
     *            the prior count added to the counts. If set to 0, the counts are not adjusted.
     * @param normFactors
     *            Normalization factors. If null, then they are assumed to be all 1.0
     * @param log
     *            if true, log2 transformed values are returned
     * @return CPM or logCPM values, per sample, per tag
     */
    static List<double[]> getCpm(List<double[]> counts, double prior, List<Double> normFactors, boolean log) {
        // An empty sample list returns early, so normFactors is not checked in that case.
        if (counts.isEmpty()) {
            return new ArrayList<>();
        }

        if (normFactors != null && counts.size() != normFactors.size()) {
            throw new IllegalArgumentException(counts.size() + " samples, but " +
                normFactors.size() + " normalization factors");
        }
        // Effective library size per sample is the sum of its finite counts times its
        // normalization factor, or 1.0 when none are given. Example: counts {3, NaN, 7} with
        // factor 0.5 give 10 * 0.5 = 5.
        double[] libSizes = IntStream.range(0,counts.size())
            .mapToDouble(i -> Arrays.stream(counts.get(i))
            .reduce((a,b) -> Double.isFinite(b) ? a + b : a).getAsDouble()*
            (normFactors == null ? 1.0 : normFactors.get(i))).toArray();

        // Must follow the library size step, since it reads the sizes to scale the prior and
        // enlarges them in place. The CPM step below then divides by the enlarged sizes.
        List<double[]> adjustedCounts = getAdjustedCounts(prior, counts, libSizes);

        // CPM is count * 1e6 / library size, e.g. 5 reads in a library of 2,000,000 give 2.5. A
        // zero CPM stays 0 even when log is requested, instead of becoming negative infinity.
        List<double[]> result = IntStream.range(0,libSizes.length).mapToObj(
        	i -> Arrays.stream(adjustedCounts.get(i))
        	.map(adjustedCount -> libSizes[i] == 0 ? 0 : ((adjustedCount * 1e6) /(libSizes[i]))) //adjusted for NaN when libsize is zero, which happens when all counts are set to zero
        	.map(x -> x == 0 ? 0 : log ? NumericTools.log2(x) : x).toArray()).collect(Collectors.toList());
        return result;
    }

    /**
     * Adjusts the counts (used in edgeR to avoid counts with zero values). Adds the
     * prior, scaled by the relative library size of each sample, to all counts of that
     * sample. Finally updates the library sizes given the new counts. Note that
     * the static PRIOR_COUNT is used to modify the input array libSizes.
     *
     * Copies contents of counts to retain the original data. Furthermore, the original 
     * libSizes array is modified. 
     *
     * @param prior        total zero inflation
     * @param counts       the input values. No references to this object are kept
     * @param libSizes     the size of each sample. Will be modified by this method.
     */
    public static List<double[]> getAdjustedCounts(double prior, List<double[]> counts, double[] libSizes) {
        // Deep copy, so adding the prior never touches the caller's arrays.
        List<double[]> adjustedCounts = counts.stream().map(x -> Arrays.copyOf(x,x.length)).collect(Collectors.toList());
        // With prior 0 the copies are returned as they are and libSizes is left unchanged.
        if (prior != 0) {
            double averageLibSize = Arrays.stream(libSizes).average().getAsDouble();
            // The prior is spread in proportion to library size. Prior 2 with sizes {1e6, 3e6}
            // (average 2e6) gives scaled priors {1, 3}.
            double[] scaledPriors = Arrays.stream(libSizes).map(x -> (prior * x)/averageLibSize).toArray();
        	for(int i = 0; i < scaledPriors.length; i++){
        		double[] a = adjustedCounts.get(i);
        		ArrayTools.add(a, 0, a.length, scaledPriors[i]);
        		libSizes[i] += PRIOR_COUNT*scaledPriors[i];
        	}
        }
        return adjustedCounts;
    }

    /**
     * Gets the Counts Per Million using TMM factors for normalizations.
     * 
     * @param counts
     * @param tmmFactors
     * @return the CPM values for the counts given and the TMM Factors passed.
     */
    public static List<double[]> getTmmAdjustedCpm(List<double[]> counts,
            List<Double> tmmFactors) {
        return getCpm(counts, 0, tmmFactors, false);
    }

    /**
     * Calculates the moderated log CPM where TMM factors are applied and
     * the counts are modified slightly to avoid zero values too.
     * @param counts
     * @param tmmFactors additional normalization factors calculated using TMM
     * @param prior the modification to counts to ensure that there are no zeroes
     * @return list of same shape as input counts. Contains the log2 transformed CPM values. 
     */
    public static List<double[]> getTmmAdjustedModeratedLogCpm(List<double[]> counts,
            List<Double> tmmFactors, double prior) {
        return getCpm(counts, prior, tmmFactors, true);
    }


    /**
     * Calculates the average logCPM
     * 
     * Given a matrix of counts, what is the logCPM value for each tag.
     * 
     * Calculated by adding a small amount to the counts,
     * calculating glfs, inferring the mean value of a group.
     * 
     * Mimics edgeR.aveLogCPM
     * 
     * @param counts first index: samples, second index: probesets/genes/tags
     * @param librarySize the size of each sample in the matrix
     * @return logCPM values.
     */
    public static double[] aveLogCPM(double[][] counts, double[] librarySize) {
        // Prior count per sample, scaled by the sample's library size relative to the average, as
        // in getAdjustedCounts.
        double[] priorCountScaled = MathArrays.scale(PRIOR_COUNT,
                MathArrayTools.divide(librarySize, ArrayTools.avg(librarySize)));
        // Log offsets use the library size plus twice the scaled prior, so they match the inflated
        // counts.
        double[] offset = MathArrayTools.log(MathArrayTools.ebeSum(new double[][] { librarySize, MathArrays.scale(PRIOR_COUNT, priorCountScaled) }));
        double[] abundance = glmOneGroup(
                MathArrayTools.addColumnToMatrix(counts, priorCountScaled),
                offset);

        // glmOneGroup returns a natural-log abundance per count. Adding ln(1e6) and dividing by ln
        // 2 turns it into log2 CPM.
        return MathArrayTools.divide(MathArrayTools.add(abundance, Math.log(1e6)), Math.log(2));
    }

    /**
     * Helper function that calculates the GLM for a single group. This is a
     * mirror of edgeR.glf.
     * 
     * Offset is a vector of length corresponding to the number of rows in
     * matrix. This will typically be the library size of each column in the
     * counts, multiplied with normalization factors and (on the log scale)
     * offset by the intercept term
     * 
     * @param counts
     * @param offset
     * @return the linear model abundance estimate for each tag in the counts
     */
    private static double[] glmOneGroup(double[][] counts, double[] offset) {
        // counts is indexed [sample][tag]. Every sample is read with the first sample's tag count,
        // and offset needs one entry per sample.
        int nTags = counts[0].length;
        int nSamples = counts.length;

        double beta = 0;
        double[] out = new double[nTags];

        for (int tag = 0; tag < nTags; tag++) {
            beta = 0;
            // Starting value is the mean over samples of count / exp(offset), skipping counts at
            // or below TOLERANCE.
            for (int sample = 0; sample < nSamples; sample++) {
                double currentValue = counts[sample][tag];
                if (currentValue > TOLERANCE) {
                    beta += currentValue / Math.exp(offset[sample]);
                }
            }
            if (beta <= 0) {
                // A tag with no count above TOLERANCE gets negative infinity, i.e. zero abundance,
                // and skips the iterations.
                beta = Double.NEGATIVE_INFINITY;
            } else {
                beta = Math.log(beta / nSamples);
                // Newton iterations
                for (int it = 0; it < MAX_ITERATIONS; it++) {
                    double dl = 0;
                    double information = 0;

                    // Score (dl) and information in beta of the negative binomial log-likelihood
                    // with fixed dispersion 0.05.
                    for (int sample = 0; sample < nSamples; sample++) {
                        double mu = Math.exp(beta + offset[sample]);
                        double denominator = (1 + mu * DISPERSION);
                        dl += (counts[sample][tag] - mu) / denominator;
                        information += mu / denominator;
                    }

                    // Newton step. The loop stops once the step falls below TOLERANCE or after
                    // MAX_ITERATIONS.
                    double step = dl / information;
                    beta += step;
                    if (Math.abs(step) < TOLERANCE) {
                        break;
                    }
                }
            }
            out[tag] = beta;
        }
        return out;
    }
}
