package com.zalvevio.main.base.experiment.statistics;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.Experimental;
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

/**
 * Tests two groups of profiles for equal means, assuming the data is
 * distributed according to a beta-binomial distribution. Data from two groups
 * are tested by the two-sample t-test in which summary statistics of the
 * Baggerley distributions of each group are computed and the test is performed
 * on that summaries.
 */
public class BaggerleyTestCalculator extends TestCalculator {

    private final ExperimentalGroup comparisonGroup;
    private final ExperimentalGroup referenceGroup;
    private final AnalysisKey analysisKey;
    private final int maxIter = 10;
    private final double alphaTol = 0.01;
    private final double betaTol = 0.1;

    /**
     * Determines the Baggerley test for the two groups indicated. The test is
     * computed for each row. Assumptions: the number of Experimental samples in
     * the groups is fixed to be equal for all rows (i.e., the number of tags of
     * two samples in the same row is the same)
     */
    public BaggerleyTestCalculator(ExperimentalGroup comparisonGroup, ExperimentalGroup referenceGroup, SampleData dataToUse, boolean bonf, boolean fdr, Activity pm) {
        super(false, dataToUse, false, bonf, fdr, pm);
        this.comparisonGroup = comparisonGroup;
        this.referenceGroup = referenceGroup;
        // Rows are counted from the first comparison sample, so the group must not be empty. All
        // samples are expected to share this row count.
        featureCount = comparisonGroup.getSamples().get(0).getRowCount();
        List<Experimental> groups = new ArrayList<>(2);
        groups.add(comparisonGroup);
        groups.add(referenceGroup);
        // Any data choice other than NORMALIZED or TRANSFORMED keeps the ORIGINAL analysis kind.
        StatisticalAnalysisEnum anaEnum = StatisticalAnalysisEnum.BAGGERLEYTEST_ORIGINAL;
        if (dataToUse.equals(SampleData.NORMALIZED)) {
            anaEnum = StatisticalAnalysisEnum.BAGGERLEYTEST_NORMALIZED;
        } else if (dataToUse.equals(SampleData.TRANSFORMED)) {
            anaEnum = StatisticalAnalysisEnum.BAGGERLEYTEST_TRANSFORMED;
        }
        analysisKey = ExperimentFactory.getInstance().createAnalysisKey(comparisonGroup.getExperiment(), anaEnum, groups);
    }

    /**
     * Calculate test statistic, pvalues and additional statistical info for
     * comparison between two groups
     *
     * @return StatisticalInfoHolder object with diff, fc, test statistic and
     * p-value arrays
     */
    public final StatisticalInfoHolder getBaggerleyTestStatisticalInfo() throws InterruptedException, AlgoException {
        // Each list holds one array per sample, in the group's sample order; the row loop indexes
        // them as [sample][row].
        List<double[]> comparisonGroupData = getSampleData(comparisonGroup, columnEnum);
        List<double[]> referenceGroupData = getSampleData(referenceGroup, columnEnum);
        double[] comparisonGroupSampleSizes = getSampleSizes(comparisonGroup);
        double[] referenceGroupSampleSizes = getSampleSizes(referenceGroup);
        double comparisonGroupSummedSampleSizes = StatUtils.sum(comparisonGroupSampleSizes);
        double referenceGroupSummedSampleSizes = StatUtils.sum(referenceGroupSampleSizes);

        double[] diffs = new double[featureCount];
        double[] foldChanges = new double[featureCount];
        double[] teststatistics = new double[featureCount];
        double[] pvalues = new double[featureCount];
        // These buffers are reused for every row. Each row overwrites them in full, and the
        // estimation results keep no reference to them.
        double[] comparisonGroupCounts = new double[comparisonGroup.getSamples().size()];
        double[] referenceGroupCounts = new double[referenceGroup.getSamples().size()];

        // Every sample in both groups must have at least this many rows, or the row loop fails
        // with an index error.
        int numberTags = comparisonGroup.getSamples().get(0).getRowCount();

        for (int i = 0; i < numberTags; i++) {
            for (int j = 0; j < comparisonGroupCounts.length; j++) {
                comparisonGroupCounts[j] = comparisonGroupData.get(j)[i];
            }
            for (int j = 0; j < referenceGroupCounts.length; j++) {
                referenceGroupCounts[j] = referenceGroupData.get(j)[i];
            }
            //check for all-zero-rows
            boolean allSampleCountsAreOne = true;
            for (int j = 0; j < comparisonGroupCounts.length; j++) {
                if (comparisonGroupCounts[j] != 0) {
                    allSampleCountsAreOne = false;
                }
            }
            if (allSampleCountsAreOne) {
                for (int j = 0; j < referenceGroupCounts.length; j++) {
                    if (referenceGroupCounts[j] != 0) {
                        allSampleCountsAreOne = false;
                    }
                }
            }
            // When every count in both groups is zero, estimation is skipped. Otherwise the fold
            // change would be 0/0.
            if (allSampleCountsAreOne) {
                //if one row is all-zeros for both samples: set statistical values
                //to no difference
                diffs[i] = 0;
                foldChanges[i] = 1.0;
                teststatistics[i] = 0.0;
                pvalues[i] = 1.0;
            } else {
                //no all-zeros-row: do test
                BaggerleyEstimationResult comparisonGroupEstimates = estimateBaggerleyParameters(comparisonGroupSampleSizes,
                        comparisonGroupCounts, maxIter, alphaTol, betaTol);
                BaggerleyEstimationResult referenceGroupEstimates = estimateBaggerleyParameters(referenceGroupSampleSizes,
                        referenceGroupCounts, maxIter, alphaTol, betaTol);
                diffs[i] = comparisonGroupEstimates.getPandV().getPEst() - referenceGroupEstimates.getPandV().getPEst();
                if (diffs[i] > 0) {
                    foldChanges[i] = comparisonGroupEstimates.getPandV().getPEst() / referenceGroupEstimates.getPandV().getPEst();
                } else {
                    // A non-positive diff gives a negative ratio, so a twofold change reads 2 one
                    // way and -2 the other. Equal estimates give -1. A zero estimate in the
                    // denominator gives an infinite double.
                    foldChanges[i] = -referenceGroupEstimates.getPandV().getPEst() / comparisonGroupEstimates.getPandV().getPEst();
                }
                teststatistics[i] = getBaggerleyTestStatistic(comparisonGroupEstimates, referenceGroupEstimates);
                //get df
                double df = getSatterthwaiteDegreesOfFreedom(comparisonGroupEstimates.getPandV().getVEst(),
                        referenceGroupEstimates.getPandV().getVEst(),
                        comparisonGroupSummedSampleSizes, referenceGroupSummedSampleSizes);
                // A df of exactly zero passes this check and goes on to the TDistribution
                // constructor.
                if (df < 0) {
                    throw new AlgoException("Satterthwaite approximation gives negative degrees of freedom. Test cannot be performed.");
                }
                TDistribution tdist = new TDistribution(df);
                double cumulativeprob = tdist.cumulativeProbability(teststatistics[i]);
                //In case of positive test statistic the cumulative prob will be the cdf evaluated in that point,
                //i.e. in an area between 0.5 and 1. If it is negative it is an area between 0 and 0.5
                pvalues[i] = (teststatistics[i] >= 0) ? 2 * (1 - cumulativeprob) : 2 * cumulativeprob;
            }
        }

        StatisticalInfoHolder info = new StatisticalInfoHolder(analysisKey, diffs, foldChanges, teststatistics, pvalues);
        // The FDR and Bonferroni columns are seeded with the raw p-value array before the same
        // array is passed to addCorrectedPValues.
        if (fdr) {
            info.addColumn(StatisticalAnalysisColumnEnum.FDR, pvalues);
        }
        if (bonf) {
            info.addColumn(StatisticalAnalysisColumnEnum.BONFERRONI, pvalues);
        }
        addCorrectedPValues(pvalues, info);
        return info;
    }

    /**
     * Implements the Satterthwaite approximation of the degrees of freedom.
     */
    private double getSatterthwaiteDegreesOfFreedom(double v1, double v2, double n1, double n2) {
        // (v1+v2)^2 / (v1^2/(n1-1) + v2^2/(n2-1)). For example, v1 = v2 = 1e-6 and n1 = n2 = 1e6
        // give about 2e6 degrees of freedom. An n of 1 makes its term infinite, which drives the
        // result to 0.
        return Math.pow(v1 + v2, 2.0) / ((v1 * v1) / (n1 - 1) + (v2 * v2) / (n2 - 1));
    }

    /**
     * Computes the test statistic.
     */
    private double getBaggerleyTestStatistic(BaggerleyEstimationResult comparisonGroupBaggerleyEsts,
            BaggerleyEstimationResult referenceGroupBaggerleyEsts) {
        double pComparisonGroup = comparisonGroupBaggerleyEsts.getPandV().getPEst();
        double pReferenceGroup = referenceGroupBaggerleyEsts.getPandV().getPEst();
        double vComparisonGroup = comparisonGroupBaggerleyEsts.getPandV().getVEst();
        double vReferenceGroup = referenceGroupBaggerleyEsts.getPandV().getVEst();
        // Welch-type statistic. For example, p 0.03 vs 0.01 with v1 + v2 = 1e-4 gives 0.02 / 0.01
        // = 2.
        return (pComparisonGroup - pReferenceGroup) / Math.sqrt(vComparisonGroup + vReferenceGroup);
    }

    /**
     * Returns a list where each element is the array of values specified by
     * columnEnum. The length of the list is the number of samples of the group.
     */
    private List<double[]> getSampleData(ExperimentalGroup group, SampleColumnEnum<Double> columnEnum) {
        List<double[]> sampleData = new ArrayList<>();
        for (ExperimentalSample sample : group.getSamples()) {
            sampleData.add(((DoubleColumn) sample.getSampleColumn(columnEnum)).toDoubleArray());
        }
        return sampleData;
    }

    /**
     * Returns an array with the samples sizes i.e. total number of tags for
     * each sample in the group. How long the array is depends on how many
     * samples the group has.
     */
    private double[] getSampleSizes(ExperimentalGroup group) {
        double[] sizes = new double[group.getSamples().size()];
        for (int i = 0; i < group.getSamples().size(); i++) {
            // Each sample's size is the sum of its getGroupValues column over all rows. This can
            // differ from the columnEnum data used for the row counts.
            double[] counts = getGroupValues(group)[i];
            sizes[i] = 0;
            for (int j = 0; j < counts.length; j++) {
                sizes[i] += counts[j];
            }
        }
        return sizes;
    }

    /**
     * Translate an array of counts and an array of samplesizes into an array of
     * proportions.
     */
    private double[] getTagProportions(double[] counts, double[] sampleSizes) {
        double[] proportions = new double[counts.length];
        // Returns null when the lengths differ. The proportions array allocated above is then
        // discarded.
        if (counts.length != sampleSizes.length) {
            return null;
        }
        for (int i = 0; i < sampleSizes.length; i++) {
            proportions[i] = counts[i] / sampleSizes[i];
        }
        return proportions;
    }

    /**
     * Estimate Baggerleys parameters iteratively until convergence or until
     * the maximum number of iterations is reached.
     */
    public BaggerleyEstimationResult estimateBaggerleyParameters(double[] sampleSizes,
            double[] tagCounts, int maxIter, double alphaTol, double betaTol) {
        //initialize
        double[] proportions = getTagProportions(tagCounts, sampleSizes);
        double[] initialweights = getInitialWeights(tagCounts, sampleSizes);
        BaggerleyMeanAndVar currentpAndV = getPandV(proportions, initialweights);

        //Estimates should only be computed if there exist at least two tags with 
        //different proportions
        if (currentpAndV.getVEst() <= 0 || tagCounts.length == 1) {
            boolean tooSmallUnbiasedV = true;
            double mV = getBaggerleysModeratedV(tagCounts, sampleSizes);
            // Fallback result: alpha and beta are NaN, the variance is the moderated one,
            // converged is reported true, the iteration count is -1, and the too-small flag is
            // set.
            BaggerleyEstimationResult result = new BaggerleyEstimationResult(Double.NaN, Double.NaN, initialweights,
                    new BaggerleyMeanAndVar(currentpAndV.getPEst(), mV), true, -1, tooSmallUnbiasedV);
            return result;
        } else {
            boolean tooSmallUnbiasedV = false;
            //if there were at least two tags with different counts, estimates can now be computed
            double currentbeta = getBaggerleysBeta(currentpAndV.getPEst(), currentpAndV.getVEst(), initialweights, sampleSizes);
            double currentalpha = getBaggerleysAlpha(currentpAndV.getPEst(), currentbeta);
            boolean converged = false;
            double moderatedV = getBaggerleysModeratedV(tagCounts, sampleSizes);
            int k = 0;
            BaggerleyMeanAndVar nextpAndV = null;
            double[] nextweights = new double[initialweights.length];
            // The loop ends on convergence, on maxIter, or on the too-small-variance switch,
            // whichever comes first.
            while (k < maxIter && !converged && !tooSmallUnbiasedV) {
                nextweights = getBaggerleysWeights(currentalpha, currentbeta, sampleSizes);
                nextpAndV = getPandV(proportions, nextweights);
                double nextbeta = getBaggerleysBeta(nextpAndV.getPEst(), nextpAndV.getVEst(), nextweights, sampleSizes);
                double nextalpha = getBaggerleysAlpha(nextpAndV.getPEst(), nextbeta);
                converged = checkConvergence(currentalpha, nextalpha, alphaTol, currentbeta, nextbeta, betaTol);
                currentalpha = nextalpha;
                currentbeta = nextbeta;
                // Once the weighted variance drops below the moderated variance, p becomes the
                // plain mean of the proportions, v becomes the moderated variance, and the loop
                // stops after this pass. Alpha and beta have already been advanced.
                if (nextpAndV.getVEst() < moderatedV) {
                    double p = StatUtils.mean(getTagProportions(tagCounts, sampleSizes));
                    double mV = getBaggerleysModeratedV(tagCounts, sampleSizes);
                    nextpAndV = new BaggerleyMeanAndVar(p, mV);
                    tooSmallUnbiasedV = true;
                }
                k++;
            }
            // The weights returned are those of the last pass. With maxIter <= 0 they stay all
            // zeros and nextpAndV stays null.
            BaggerleyEstimationResult result = new BaggerleyEstimationResult(currentalpha, currentbeta, nextweights, nextpAndV, converged, k, tooSmallUnbiasedV);
            return result;
        }

    }

    /**
     * Returns the vector of initial weights used in the first step of the
     * Baggerley estimation algorithm. They are proportional to the samplesize
     * (1,1) sampling scheme.
     */
    private double[] getInitialWeights(double[] tagCounts, double[] sampleSizes) {
        double[] initialweights = new double[sampleSizes.length];
        double summedSampleSizes = StatUtils.sum(sampleSizes);
        for (int i = 0; i < initialweights.length; i++) {
            // Weights are proportional to sample size. For example, sizes 1000 and 3000 give 0.25
            // and 0.75.
            initialweights[i] = sampleSizes[i] / summedSampleSizes;
        }
        return initialweights;
    }

    /**
     * Returns the Baggerley mean and variance estimate.
     */
    private BaggerleyMeanAndVar getPandV(double[] proportions, double[] weights) {
        double p = getBaggerleysP(proportions, weights);
        double v = getBaggerleysUnbiasedV(proportions, weights, p);
        return new BaggerleyMeanAndVar(p, v);
    }

    /**
     * Checks that the estimates have converged.
     */
    private boolean checkConvergence(double oldAlpha, double newAlpha, double alphaTol, double oldBeta, double newBeta, double betaTol) {
        // Both tolerances are absolute. The estimates count as converged only when neither alpha
        // nor beta changed by more than its tolerance.
        if (Math.abs(oldAlpha - newAlpha) > alphaTol || Math.abs(oldBeta - newBeta) > betaTol) {
            return false;
        }
        return true;
    }

    /**
     * Returns the Baggerley mean estimate.
     */
    private double getBaggerleysP(double[] proportions, double[] weights) {
        if (proportions.length != weights.length) {
            throw new IllegalArgumentException("proportions and weights arguments should have equal length");
        }
        double p = 0;
        for (int i = 0; i < proportions.length; i++) {
            p += weights[i] * proportions[i];
        }
        return p;
    }

    /**
     * Returns the Baggerley unbiased variance estimate.
     */
    private double getBaggerleysUnbiasedV(double[] proportions, double[] weights, double p) {
        double numTerm1 = 0;
        for (int i = 0; i < weights.length; i++) {
            numTerm1 += weights[i] * weights[i] * proportions[i] * proportions[i];
        }
        double sumOfSquaredWeights = 0;
        for (int i = 0; i < weights.length; i++) {
            sumOfSquaredWeights += weights[i] * weights[i];
        }
        double numTerm2 = sumOfSquaredWeights * p * p;
        double denom = 1 - sumOfSquaredWeights;
        // (sum w^2 p_i^2 - sum w^2 * p^2) / (1 - sum w^2). The denominator is zero when one weight
        // is 1.
        double result = (numTerm1 - numTerm2) * (1 / denom);
        return result;
    }

    /**
     * Returns the Baggerley moderated variance estimate.
     *
     * @param counts all counts of all tags of a sample as double array
     * @param sampleSizes sample sizes as double array returns the moderated
     * variance estimation
     */
    private double getBaggerleysModeratedV(double[] counts, double[] sampleSizes) {
        double ratio = StatUtils.sum(counts) / StatUtils.sum(sampleSizes);
        // Binomial variance of the pooled ratio. For example, counts 5 and 15 with sizes 1000 and
        // 1000 give r = 0.01 and 0.01 * 0.99 / 2000 = 4.95e-6.
        return ratio * (1 - ratio) / StatUtils.sum(sampleSizes);
    }

    /**
     * Returns the updated estimate of the Baggerley scale parameter in the
     * betabinomial model.
     */
    private double getBaggerleysBeta(double p, double mV, double[] weights, double[] sampleSizes) {
        double sumOfSquaredWeights = 0;
        for (int i = 0; i < weights.length; i++) {
            sumOfSquaredWeights += weights[i] * weights[i];
        }
        double sumOfSquaredWeightedWeights = 0;
        for (int i = 0; i < weights.length; i++) {
            sumOfSquaredWeightedWeights += (weights[i] * weights[i]) / sampleSizes[i];
        }
        double numerator = p * (1 - p) * sumOfSquaredWeights - mV;
        // p = 1 makes this term infinite, and a zero denominator makes beta infinite.
        double denominator = mV * (1 / (1 - p)) - p * sumOfSquaredWeightedWeights;
        return numerator / denominator;
    }

    /**
     * Returns the updated estimate of the Baggerley position parameter in the
     * betabinomial model.
     */
    private double getBaggerleysAlpha(double p, double beta) {
        // For example, p = 0.2 and beta = 100 give alpha = 0.25 * 100 = 25.
        return (p / (1 - p)) * beta;
    }

    /**
     * Returns the updated weights.
     */
    private double[] getBaggerleysWeights(double alpha, double beta, double[] sampleSizes) {
        double[] weights = new double[sampleSizes.length];
        for (int i = 0; i < weights.length; i++) {
            // Large alpha + beta makes the weights track sample size, and small alpha + beta makes
            // them nearly equal. For example, alpha + beta = 1000 with sizes 1000 and 3000 gives
            // 500 and 750, which normalise to 0.4 and 0.6.
            weights[i] = ((alpha + beta) * sampleSizes[i]) / (alpha + beta + sampleSizes[i]);
        }
        double sumOfWeights = StatUtils.sum(weights);
        double[] normalizedWeights = new double[weights.length];
        for (int i = 0; i < normalizedWeights.length; i++) {
            normalizedWeights[i] = weights[i] / sumOfWeights;
        }
        return normalizedWeights;
    }

    /**
     * Class for storing the results of the Baggerley estimation algorithm.
     */
    public class BaggerleyEstimationResult {

        private final double alpha;
        private final double beta;
        private final double[] weights;
        private final BaggerleyMeanAndVar pAndV;
        private final boolean hasConverged;
        private final int usedIter;
        private final boolean unbiasedVisTooSmall;

        private BaggerleyEstimationResult(double alpha, double beta, double[] weights, BaggerleyMeanAndVar pAndV, boolean hasConverged, int usedIter, boolean unbiasedVisTooSmall) {
            this.alpha = alpha;
            this.beta = beta;
            this.weights = weights;
            this.pAndV = pAndV;
            this.hasConverged = hasConverged;
            this.usedIter = usedIter;
            this.unbiasedVisTooSmall = unbiasedVisTooSmall;
        }

        public double getAlpha() {
            return alpha;
        }

        public double getBeta() {
            return beta;
        }

        public double[] getWeights() {
            return weights;
        }

        public BaggerleyMeanAndVar getPandV() {
            return pAndV;
        }

        public boolean getHasConverged() {
            return hasConverged;
        }

        public int getUsedIter() {
            return usedIter;
        }

        public boolean getUnbiasedVisTooSmall() {
            return unbiasedVisTooSmall;
        }
    }

    /**
     * Class for holding the results of the Baggerley mean and variance
     * estimation.
     */
    public class BaggerleyMeanAndVar {

        private final double p;
        private final double v;

        private BaggerleyMeanAndVar(double p, double v) {
            this.p = p;
            this.v = v;
        }

        public double getPEst() {
            return p;
        }

        public double getVEst() {
            return v;
        }
    }
}
