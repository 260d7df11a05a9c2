/*
 * Compares two experimental groups row by row on count data, using a t-test built on
 * shrinkage-weighted estimates. The constructor fixes the row count and builds an analysis key
 * whose type depends on the sample data kind. compute reads each sample's value column and sums
 * each sample over all rows to get its total. For every row it then calls fitShrinkage once per
 * group to get a weighted mean and variance of the per-sample proportions, where a proportion is
 * the row count divided by the sample total. The two fits yield a difference, a fold change, a
 * t-statistic and a two-tailed p-value with Satterthwaite degrees of freedom, all collected into a
 * Result2.
 */
package com.zalvevio.main.base.experiment;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisColumnEnum;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisEnum;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.stat.StatUtils;

public class BaggerleyTest extends GroupStatisticsBase {
    private final ExperimentalGroup group1;
    private final ExperimentalGroup group2;
    private final AnalysisKey analysisKey;

    // parameters for iterative fitting
    private final int maxIterations = 10;
    /**
     * fitShrinkage runs at most maxIterations passes. hasConverged needs the phi change within
     * tolerance and the lambda change within varianceTolerance in the same pass.
     */
    private final double tolerance = 0.01;         // tolerance for shrinkage parameter
    private final double varianceTolerance = 0.1;  // tolerance for lambda

    /**
     * The analysis key lists group1 then group2. NORMALIZED and TRANSFORMED select their own
     * analysis types, and any other sampleData value keeps the ORIGINAL type. The row count comes
     * from group1's first sample, so group1 must hold at least one sample. The base constructor
     * takes the Bonferroni flag before the FDR flag.
     */
    public BaggerleyTest(ExperimentalGroup group1, ExperimentalGroup group2, SampleData sampleData,
                         boolean computeFDR, boolean computeBonferroni, Activity cancelHandler) {
        super(false, sampleData, false, computeBonferroni, computeFDR, cancelHandler);
        this.group1 = group1;
        this.group2 = group2;

        // properties for the results
        rowCount = group1.getSamples().get(0).getRowCount();

        List<ExperimentalGroup> groups = new ArrayList<ExperimentalGroup>(2);
        groups.add(group1);
        groups.add(group2);

        StatisticalAnalysisEnum analysisType = StatisticalAnalysisEnum.BAGGERLEYTEST_ORIGINAL;
        if (sampleData.equals(SampleData.NORMALIZED)) {
            analysisType = StatisticalAnalysisEnum.BAGGERLEYTEST_NORMALIZED;
        } else if (sampleData.equals(SampleData.TRANSFORMED)) {
            analysisType = StatisticalAnalysisEnum.BAGGERLEYTEST_TRANSFORMED;
        }
        analysisKey = ExperimentFactory.getInstance().createAnalysisKey(group1.getExperiment(), analysisType, groups);
    }

    /**
     * A single row with negative degrees of freedom throws AlgoException and ends the call, so no
     * partial result is returned.
     */
    public final Result2 compute() throws InterruptedException, AlgoException {
        List<double[]> columns1 = extractColumns(group1, valueColumn);
        List<double[]> columns2 = extractColumns(group2, valueColumn);

        // total reads per sample, and per group
        double[] sumPerSample1 = sumPerSample(group1);
        double[] sumPerSample2 = sumPerSample(group2);
        double totalSum1 = StatUtils.sum(sumPerSample1);
        double totalSum2 = StatUtils.sum(sumPerSample2);

        // initialize results arrays
        double[] deltas = new double[rowCount];
        double[] fc = new double[rowCount];
        double[] tstats = new double[rowCount];
        double[] pvals = new double[rowCount];

        // run statistical test on each row
        // preallocate temporary arrays to hold readcounts of current row
        double[] readCounts1 = new double[group1.getSamples().size()];
        double[] readCounts2 = new double[group2.getSamples().size()];
        // This local shadows the field and reads the same value again from group1's first sample.
        int rowCount = group1.getSamples().get(0).getRowCount();

        for (int i = 0; i < rowCount; i++) {
            // extract read counts for current row
            for (int j = 0; j < readCounts1.length; j++) {
                readCounts1[j] = columns1.get(j)[i];
            }
            for (int j = 0; j < readCounts2.length; j++) {
                readCounts2[j] = columns2.get(j)[i];
            }

            // perform test
            boolean isBothZero = true;
            for (double value : readCounts1) {
                if (value != 0.0) {
                    isBothZero = false;
                    break;
                }
            }
            if (isBothZero) {
                for (double value : readCounts2) {
                    if (value != 0.0) {
                        isBothZero = false;
                        break;
                    }
                }
            }
            if (isBothZero) {
                deltas[i] = 0.0;
                fc[i] = 1.0;
                tstats[i] = 0.0;
                pvals[i] = 1.0;
                continue;
            }

            // Obtain mu and squared Stirling coefficient for each group,
            // and use these to compute the difference between the group means.
            ShrinkageResult shrinkage1 = fitShrinkage(sumPerSample1, readCounts1, maxIterations, tolerance, varianceTolerance);
            ShrinkageResult shrinkage2 = fitShrinkage(sumPerSample2, readCounts2, maxIterations, tolerance, varianceTolerance);
            deltas[i] = shrinkage1.getMoments().getMean() - shrinkage2.getMoments().getMean();
            // The fold change is signed. Means 0.2 and 0.1 give delta 0.1 and fc 2, while means
            // 0.1 and 0.2 give fc -2. Equal nonzero means take the else branch and give -1.
            if (deltas[i] > 0.0) {
                fc[i] = shrinkage1.getMoments().getMean() / shrinkage2.getMoments().getMean();
            } else {
                fc[i] = -shrinkage2.getMoments().getMean() / shrinkage1.getMoments().getMean();
            }

            // Compute t-statistic, with approximate degrees of freedom computed using
            // Satterthwaite approximation
            tstats[i] = tStatistic(shrinkage1, shrinkage2);
            // The group read totals fill the sample-count parameters, so each variance term is
            // divided by its group's total reads minus one.
            double satterthwaiteDf = satterthwaiteDf(shrinkage1.getMoments().getVariance(), shrinkage2.getMoments().getVariance(),
                    totalSum1, totalSum2);
            if (satterthwaiteDf < 0) {
                throw new AlgoException("Satterthwaite approximation gives negative degrees of freedom. Test cannot be performed.");
            }
            TDistribution tDist = new TDistribution(satterthwaiteDf);

            // p-value
            double pval = tDist.cumulativeProbability(tstats[i]);
            pvals[i] = (tstats[i] >= 0.0) ? (2.0 * (1.0 - pval)) : (2.0 * pval);
        }

        // Return result
        Result2 result = new Result2(analysisKey, deltas, fc, tstats, pvals);
        if (fdrEnabled) {
            result.putColumn(StatisticalAnalysisColumnEnum.FDR, pvals);
        }
        if (bonferroniEnabled) {
            result.putColumn(StatisticalAnalysisColumnEnum.BONFERRONI, pvals);
        }

        applyCorrections(pvals, result);

        return result;
    }

    // Compute approximate degrees of freedom using Satterthwaite formula
     private double satterthwaiteDf(double vari, double varj, double samplesFi, double samplesFj) {
        // Computes (vi+vj)² / (vi²/(ni-1) + vj²/(nj-1)). For example, vi = vj = 1 and ni = nj = 11
        // give 4 / (0.1 + 0.1) = 20.
        return Math.pow(vari+varj, 2) / (vari * vari / (samplesFi-1.0) + varj * varj / (samplesFj-1.0));
     }

    // Regular t-statistic from shrinkage fitted estimates
    private double tStatistic(ShrinkageResult shrinkageResult1, ShrinkageResult shrinkageResult2) {
        return (shrinkageResult1.getMoments().getMean() - shrinkageResult2.getMoments().getMean()) /
                Math.sqrt(shrinkageResult1.getMoments().getVariance() + shrinkageResult2.getMoments().getVariance());
    }

    /**
     * Each sample's column is cast to DoubleColumn, so the column must be stored as one. The list
     * follows the group's sample order.
     */
    private List<double[]> extractColumns(ExperimentalGroup gr, SampleColumnEnum<Double> column) {
        List<double[]> list = new ArrayList<double[]>();
        for (ExperimentalSample sp : gr.getSamples()) {
            DoubleColumn col = (DoubleColumn) sp.getSampleColumn(column);
            list.add(col.toDoubleArray());
        }
        return list;
    }

    // method that sums column values per sample in a group
    private double[] sumPerSample(ExperimentalGroup group) {
        double[] sumPerSample = new double[group.getSamples().size()];
        for (int g = 0; g < group.getSamples().size(); g++) {
            // Sample g's values are the g-th array from getGroupValues, which is fetched again on
            // every pass. Its total is the sum over all of its rows.
            double[] values = getGroupValues(group)[g];
            sumPerSample[g] = 0.0;
            for (int i = 0; i < values.length; i++) {
                sumPerSample[g] += values[i];
            }
        }
        return sumPerSample;
    }

    // Element-wise division; null if the arrays differ in length
    private double[] elementwiseDivide(double[] numerators, double[] denominators) {
        // The output array is sized from numerators before the length check. A zero denominator
        // gives an infinity or NaN rather than an exception.
        double[] quotients = new double[numerators.length];
        if (numerators.length != denominators.length) {
            return null;
        }
        for (int i = 0; i < denominators.length; i++) {
            quotients[i] = numerators[i] / denominators[i];
        }
        return quotients;
    }

    // - - - - - - - - - - -
    // Fitting routines
    // - - - - - - - - - - -

    // Class for moments
    public class Moments {
        /**
         * Immutable mean and variance pair. Its constructor is private, so only code in
         * BaggerleyTest creates instances.
         */
        private final double mean;
        private final double variance;

        private Moments(double mean, double variance) {
            this.mean = mean;
            this.variance = variance;
        }

        public double getMean() {
            return mean;
        }

        public double getVariance() {
            return variance;
        }
    }

    // Class to store shrinkage results
    public class ShrinkageResult {
        private final double lambda; // biased shrinkage parameter
        private final double variance; // biased Stirling coefficient^2
        /**
         * weights holds the last shrunken weights, or the raw total-based weights when the loop is
         * skipped. converged, iterations and usedFallback record how fitting ended, and iterations
         * is -1 on the skip path.
         */
        private final double[] weights;
        private final Moments moments;
        private final boolean converged;
        private final int iterations;
        private final boolean usedFallback;

        private ShrinkageResult(double lambda, double variance, double[] weights, Moments moments,
                                boolean converged, int iterations, boolean usedFallback) {
            this.lambda = lambda;
            this.variance = variance;
            this.weights = weights;
            this.moments = moments;
            this.converged = converged;
            this.iterations = iterations;
            this.usedFallback = usedFallback;
        }

        public double getLambda() {
            return lambda;
        }

        public double getVariance() {
            return variance;
        }

        public double[] getWeights() {
            return weights;
        }

        public Moments getMoments() {
            return moments;
        }

        public boolean isConverged() {
            return converged;
        }

        public int getIterations() {
            return iterations;
        }

        public boolean isUsedFallback() {
            return usedFallback;
        }
    }

    // Obtain moments from data using shrinkage estimator
    public ShrinkageResult fitShrinkage(double[] readsT, double[] readsS,
                                      int maxIterations, double tolerance, double varianceTolerance) {
        // raw estimates
        double[] proportion = elementwiseDivide(readsS, readsT);
        // Starting weights are each sample total over the sum of totals. For example, totals 100
        // and 300 give 0.25 and 0.75, and counts 10 and 60 give proportions 0.1 and 0.2 with a
        // weighted mean of 0.175.
        double[] weights = normalize(readsS, readsT);
        // With those numbers the sum of squared weights is 0.625, and the variance is (0.023125 -
        // 0.625*0.175²)/0.375 = 0.010625.
        Moments moments = computeMoments(proportion, weights);
        double lambda;

        // check if variance is zero and iterations should be skipped
        if (moments.getVariance() <= 0 || readsS.length == 1) {
            // With one sample its weight is 1, so estimateVariance computes 0 times an infinite
            // factor and returns NaN. The <= 0 test does not catch NaN, which is why the length is
            // checked separately. Both cases keep the weighted mean, take the binomial variance,
            // and store NaN for the two fit parameters.
            boolean usedFallback = true;
            double variance = proportionVariance(readsS, readsT);
            return new ShrinkageResult(Double.NaN, Double.NaN, weights, new Moments(moments.getMean(), variance),
                    true, -1, usedFallback);
        }

        // initialize for iterations
        lambda = estimateLambda(moments.getMean(), moments.getVariance(), weights, readsT);
        // phi starts from the raw moments. minVar is the binomial variance, the floor below which
        // the loop abandons the fitted moments.
        double phi = oddsScale(moments.getMean(), lambda);
        double minVar = proportionVariance(readsS, readsT);

        // iteratively fit for mean/variance
        boolean converged = false;
        boolean usedFallback = false;
        int nIter = 0;
        Moments fittedMoments = null;
        double[] fittedWeights = new double[weights.length];
        // The loop ends at maxIterations, on convergence, or once the fallback is taken.
        // Convergence compares each pass with the values left by the pass before it.
        while (nIter < maxIterations && !converged && !usedFallback) {
            fittedWeights = shrinkWeights(phi, lambda, readsT);
            fittedMoments = computeMoments(proportion, fittedWeights);
            double newLambda = estimateLambda(fittedMoments.getMean(), fittedMoments.getVariance(), fittedWeights, readsT);
            double newPhi = oddsScale(fittedMoments.getMean(), newLambda);

            // convergence
            converged = hasConverged(phi, newPhi, tolerance, lambda, newLambda, varianceTolerance);
            // phi and lambda are updated only after the convergence check, so the next pass
            // compares against this pass's values.
            phi = newPhi;
            lambda = newLambda;

            // fallback in case of low variance
            if (fittedMoments.getVariance() < minVar) {
                // The fallback mean is the unweighted average of per-sample proportions, and the
                // variance is the binomial one. Proportions 0.1 and 0.2 give 0.15 here, not the
                // pooled 70/400 = 0.175.
                fittedMoments = new Moments(StatUtils.mean(elementwiseDivide(readsS, readsT)), proportionVariance(readsS, readsT));
                usedFallback = true;
            }
            nIter++;
        }
        // The final phi fills the result's lambda slot and the final lambda fills its variance
        // slot.
        return new ShrinkageResult(phi, lambda, fittedWeights, fittedMoments, converged, nIter, usedFallback);
    }

    // Proportions
    private double[] normalize(double[] valuesS, double[] valuesT) {
        // Only the totals are read. Each weight is a sample total over the sum of all totals, so
        // the weights add up to 1.
        double[] normalized = new double[valuesT.length];
        double sum = StatUtils.sum(valuesT);
        for (int i = 0; i < normalized.length; i++) {
            normalized[i] = valuesT[i] / sum;
        }
        return normalized;
    }

    private Moments computeMoments(double[] proportion, double[] weights) {
        double mean = weightedMean(proportion, weights);
        double variance = estimateVariance(proportion, weights, mean);
        return new Moments(mean, variance);
    }

    // Check if values have converged according to specified tolerances
    private boolean hasConverged(double phi, double newPhi, double tolerance,
                                        double lambda, double newLambda, double varianceTolerance) {
        // True only when both changes are within their tolerances. For example, phi moving from
        // 2.0 to 2.005 with lambda moving from 8.0 to 8.05 converges, while a lambda change of 0.2
        // does not.
        return (!(Math.abs(phi - newPhi) > tolerance || Math.abs(lambda - newLambda) > varianceTolerance));
    }

    // - - - - - - - - - - -
    // Methods for computing moments
    // - - - - - - - - - - -

    // Mean from weighted average
    private double weightedMean(double[] proportion, double[] weights) {
        // Callers pass weights that sum to 1, so the weighted sum is already the mean and needs no
        // division by the weight total.
        if (proportion.length != weights.length) {
            throw new IllegalArgumentException("proportions and weights arguments should have equal length");
        }
        double mean = 0.0;
        for (int i = 0; i < proportion.length; i++) {
            mean += weights[i] * proportion[i];
        }
        return mean;
    }

    // Weighted variance estimate of the proportions
    private double estimateVariance(double[] proportion, double[] weights, double weightedMean) {
        double squaredSum = 0.0;
        for (int i = 0; i < weights.length; i++) {
            squaredSum += weights[i]*weights[i] * proportion[i]*proportion[i];
        }
        double normalizationSum = 0.0;
        for (int i = 0; i < weights.length; i++)
            normalizationSum += weights[i]*weights[i];
        // The factor is 1/(1 - sum of squared weights). With equal weights 1/n the whole
        // expression reduces to the sample variance of the proportions divided by n.
        return (1.0/(1.0-normalizationSum)) * (squaredSum - normalizationSum * weightedMean * weightedMean);
    }

    // Equal to the "binomial variance," used as fallback when data is not overdispersed
    private double proportionVariance(double[] readsS, double[] readsT) {
        // Uses the pooled proportion over all samples. For example, 70 of 400 reads gives 0.175
        // and a variance of 0.175*0.825/400 ≈ 0.00036, and all-zero counts give 0.
        double proportionMean = StatUtils.sum(readsS) / StatUtils.sum(readsT);
        return proportionMean * (1.0 - proportionMean) / StatUtils.sum(readsT);
    }

    // Estimate lambda from the weighted mean and variance
    private double estimateLambda(double weightedMean, double unbiasedVariance, double[] weights, double[] readsT) {
        // Compute unbiased estimate of Stirling number squared
        double weightSum = 0.0;
        // The numerator is m(1-m) times the sum of squared weights minus the observed variance.
        // The denominator is the variance times 1/(1-m) minus m times the sum of each squared
        // weight over its sample total. A mean of 1 makes the correction infinite.
        for (int i = 0; i < weights.length; i++)
            weightSum += weights[i]*weights[i];
        double squaredSum = 0.0;
        for (int i = 0; i < weights.length; i++)
            squaredSum += weights[i]*weights[i]/readsT[i];
        double correction = (1/(1-weightedMean));
        return (
                (weightedMean*(1-weightedMean)*weightSum - unbiasedVariance) /
                        (unbiasedVariance*correction - weightedMean*squaredSum)
        );
    }

    // Shrinkage parameter from unbiased estimate of Stirling coefficient squared
    private double oddsScale(double weightedMean, double lambda) {
        // Multiplies lambda by the odds of the mean. For example, mean 0.2 and lambda 8 give 0.25
        // * 8 = 2.
        return (weightedMean / (1.0 - weightedMean)) * lambda;
    }

    // - - - - - - - - - - -
    // Methods for obtaining weights
    // - - - - - - - - - - -

    // Shrink weights towards expected popular position (average proportion of total reads)
    private double[] shrinkWeights(double phi, double lambda, double[] readsT) {
        // compute proportionality weights (shrinkage to population proportion)
        double[] proportionality = new double[readsT.length];

        for (int i = 0; i < proportionality.length; i++) {
            // Each term T(phi+lambda)/(phi+lambda+T) stays below both T and phi+lambda, so large
            // samples are capped. With phi+lambda = 100 and totals 100 and 300, the terms are 50
            // and 75, giving weights 0.4 and 0.6 instead of the raw 0.25 and 0.75.
            proportionality[i] = (phi+lambda) * readsT[i] / (phi+lambda+readsT[i]);
        }
        double sum = StatUtils.sum(proportionality);
        double[] weights = new double[proportionality.length];
        for (int i = 0; i < weights.length; i++) {
            weights[i] = proportionality[i] / sum;
        }
        return weights;
    }
}
