package com.zalvevio.api.clc.math.stats.normalization;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.MathArrayTools;
import com.zalvevio.api.base.util.Null;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.math3.stat.ranking.NaNStrategy;
import org.apache.commons.math3.stat.ranking.NaturalRanking;
import org.apache.commons.math3.stat.ranking.TiesStrategy;

/**
 * This is a port of R Code for TMM normalization.
 * 
 * citation("edgeR")
 * 
 * To cite edgeR in publications use:
 * 
 *   Mark D. Robinson and Gordon K. Smyth (2008). Small-sample estimation of
 *   negative binomial dispersion, with applications to SAGE data.
 *   Biostatistics, 9, 321-332
 * 
 *   Mark D. Robinson, Davis J. McCarthy and Gordon K. Smyth (2010). edgeR: a
 *   Bioconductor package for differential expression analysis of digital
 *   gene expression data. Bioinformatics 26, 139-140
 */
public final class TmmNormalization {
    
    private static final double FOLDTRIM = 0.3;
    private static final double EXPRTRIM = 0.05;

    private TmmNormalization() {
    } // Not to be instantiated
    
    public static double[] getFactors(double[][] counts) {
        return getFactors(counts, Collections.emptyList());
    }
    /**
     * counts[i] is one sample. The reference sample gets 1 and the others are relative to it, then
     * all are rescaled so their geometric mean is 1.
     */
    public static double[] getFactors(double[][] counts, List<String> sampleNames) {
        final double[] normFactors = new double[counts.length];
        int refColumn = findReferenceColumn(counts);
        // The reference is only logged when the names line up one to one with the samples.
        if (!Null.isEmpty(sampleNames) && counts.length == sampleNames.size()) {
            ClcLogger.Algo.info("Using sample " + sampleNames.get(refColumn) + " as the reference for TMM normalization.");
        }
        for (int i = 0; i < counts.length; i++) {
            if (i == refColumn) {
                normFactors[i] = 1;
            } else {
                normFactors[i] = calculateNormalizationFactor(counts[i], counts[refColumn]);
            }
        }
        return getProductScaling(normFactors);
    }
    
    // Returns a simple multiplicative scaling factor.
    final static
    double calculateNormalizationFactor(double[] main, double[] ref) {
        if (main.length != ref.length || main.length == 0 || ref.length == 0) {
            throw new IllegalArgumentException("The main column and reference column must be of equal length.");
        }
        
        // A single tag gives no basis for trimming, so the factor is 1.
        if (main.length == 1 || ref.length == 1) {
            return 1;
        } else { // main.length > 1 and equal to ref.length

            // Calculate total counts for main and ref
            double nMain = 0;
            double nRef = 0;

            // Number of non-null count pairs
            int nPos = 0;

            // Non-finite values are left out of the totals. nPos counts tags where both values are
            // finite and nonzero, since only those have a log ratio.
            for (int i = 0; i < main.length; i++) {
                if (Double.isFinite(main[i])) {
                    nMain += main[i];
                }
                if (Double.isFinite(ref[i])) {
                    nRef += ref[i];
                }
                if (Double.isFinite(main[i]) && Double.isFinite(ref[i])) {
                    if (main[i] != 0 && ref[i] != 0) {
                        nPos++;
                    }
                }
            }

            if (nPos == 0) { // Avoid division by zero later on
                return 1;
            }

            // Trimmed bounds
            int loM = (int) Math.floor(nPos * FOLDTRIM) + 1;
            int hiM = (int) Math.ceil(nPos * (1 - FOLDTRIM));
            int loA = (int) Math.floor(nPos * EXPRTRIM) + 1;
            int hiA = (int) Math.ceil(nPos * (1 - EXPRTRIM));

            double[] m = new double[nPos];
            double[] a = new double[nPos];
            int[] index = new int[nPos];

            int nPairs = 0;
            for (int i = 0; i < main.length; i++) {
                if (Double.isFinite(main[i]) && Double.isFinite(ref[i]) && main[i] != 0 && ref[i] != 0) {
                    // M is the log2 ratio of proportions, and A is the mean log2 proportion.
                    m[nPairs] = Math.log((main[i] / nMain) / (ref[i] / nRef)) / Math.log(2);
                    a[nPairs] = 0.5 * (Math.log((main[i] / nMain) * (ref[i] / nRef)) / Math.log(2));
                    index[nPairs] = i;
                    nPairs++;
                }
            }

            // Rank M and A values, averaging ties
            double[] rankM = new NaturalRanking(NaNStrategy.REMOVED, TiesStrategy.AVERAGE).rank(m);
            double[] rankA = new NaturalRanking(NaNStrategy.REMOVED, TiesStrategy.AVERAGE).rank(a);

            double variance;
            double weight;
            double weightM = 0;
            double sumWeights = 0;
            for (int i = 0; i < rankM.length; i++) {

                if (rankM[i] >= loM && rankM[i] <= hiM && rankA[i] >= loA && rankA[i] <= hiA) {
                    // Only values inside the trimmed bounds are used
                    int idx = index[i];
                    // Approximate binomial variance
                    variance = ((nMain - main[idx]) / (nMain * main[idx])) + ((nRef - ref[idx]) / (nRef * ref[idx]));
                    weight = 1 / variance;
                    // Save the weight * M value
                    weightM += weight * m[i];

                    // Sum the weights
                    sumWeights += weight;
                }
            }
            // This turns the weighted mean of M back to a linear factor.
            return Math.pow(2, weightM / sumWeights);
        }
    }

    private static int findReferenceColumn(final double[][] targetMatrix) {

        // Divide each column by total counts and find 75th percentile of each column
        double[][] percentageTargetMatrix = new double[targetMatrix.length][targetMatrix[0].length];
        double[] colScore = new double[targetMatrix.length];
        double meanCol75Percentile = 0;
        // The same percentile level is used for every sample.
        double col75Percentile = getPercentile75AfterDiscardingZeroExpressionRows(targetMatrix);
        
        for (int i = 0; i < targetMatrix.length; i++) {
            double colSum = 0;
            for (int j = 0; j < targetMatrix[i].length; j++) {
                if (Double.isFinite(targetMatrix[i][j])) {
                    colSum += targetMatrix[i][j];
                }
            }
            // Non-finite entries stay 0 in the proportions. A sample with a zero total gets all
            // zeros.
            for (int j = 0; j < targetMatrix[i].length; j++) {
                if (Double.isFinite(targetMatrix[i][j])) {
                    percentageTargetMatrix[i][j] = (colSum == 0) ? 0 : targetMatrix[i][j] / colSum;
                }
            }
            // A sample with a single tag uses that value directly.
            colScore[i] = (percentageTargetMatrix[i].length == 1)
                    ? percentageTargetMatrix[i][percentageTargetMatrix[i].length - 1]
                    : MathArrayTools.percentile(percentageTargetMatrix[i], col75Percentile);
            meanCol75Percentile += colScore[i];
        }
        // Find reference column closest to mean 75th percentile
        meanCol75Percentile = meanCol75Percentile / (double) targetMatrix.length;
        int refColIndex = -1;
        double distance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < targetMatrix.length; i++) {
            double d = Math.abs(meanCol75Percentile - colScore[i]);
            // The strict comparison keeps the earliest sample on ties.
            if (d < distance) {
                distance = d;
                refColIndex = i;
            }
        }
        // The index stays -1 only when no distance is below infinity, for example when all scores
        // are NaN.
        if (refColIndex == -1) {
            throw new IllegalArgumentException("No reference column could be determined. Check your input.");
        }
        return refColIndex;
    }

    static double getPercentile75AfterDiscardingZeroExpressionRows(double[][] counts) {
        final int samples = counts[0].length;
        final double percentile75;
        // If many rows have zero expression in all samples, the 75th
        // percentile is raised by the fraction of such rows.
        final double fractionOfZeroExpressionSamples =
                (double)IntStream.range(0, samples)
                .filter(s ->
                        Arrays.stream(counts).allMatch(r -> r[s]==0)
                )
                .count()
                /
                (double)samples;

        percentile75 = 0.75 + 0.25 * fractionOfZeroExpressionSamples;
        return percentile75;
    }

    private static
    double[] getProductScaling(double[] data) {
        final double[] scaledData = new double[data.length];
        double productOfLogs = 0;
        for (int i = 0; i < data.length; i++) {
            productOfLogs += Math.log(data[i]);
        }
        // Dividing by the geometric mean makes the factors multiply to 1. For example, [1, 4] has
        // geometric mean 2 and becomes [0.5, 2].
        final double scaleToAverage = 1/Math.exp(productOfLogs/data.length);
        for (int i = 0; i < data.length; i++) {
            scaledData[i] = scaleToAverage * data[i];
        }
        return scaledData;
    }
}
