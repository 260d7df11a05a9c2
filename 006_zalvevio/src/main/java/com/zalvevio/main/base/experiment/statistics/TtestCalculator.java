/*
 * Runs a two-group t-test on every feature of one data kind (original, normalized or transformed)
 * and returns mean differences, fold changes, t statistics and two-sided p-values in a
 * StatisticalInfoHolder. The constructor fixes the two groups, takes the feature count from
 * group1's first sample and builds an analysis key for the data kind. getTtestStatisticalInfo
 * picks the paired test when pairing is both present and requested. Otherwise it runs the unpaired
 * test with pooled or Welch variance, or fills only means and fold changes when there are no
 * degrees of freedom. The per-feature test loops report progress and check for an abort after each
 * feature.
 */
package com.zalvevio.main.base.experiment.statistics;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.TDistribution;

public class TtestCalculator extends TestCalculator {
    /**
     * When both group means are below this magnitude they count as zero, giving a difference of 0
     * and a fold change of 1 instead of dividing by a near-zero mean.
     */
    private final static double EPSILON = 1.0E-15;

    private ExperimentalGroup group1, group2;
    /**
     * True selects the pooled-variance statistic with n1+n2-2 degrees of freedom; false selects
     * Welch's statistic with Welch–Satterthwaite degrees of freedom.
     */
    private boolean isHomogenous;

    private AnalysisKey analysisKey;

    /**
     * The fairly monolithic TTest table creator

     * @param areSamplePaired Whether the samples in the the experimental design are paired
     * @param dataToPlot Whether to calculate p-values in normalized or transformed data (or the original data)
     * @param isHomogenous Is the sample variance equal
     * @param pm  Necessary to cope with progress and possibility for early aborting
     */
    public TtestCalculator(ExperimentalGroup group1, ExperimentalGroup group2, boolean areSamplePaired, boolean usePairing, SampleData dataToPlot,
     boolean isHomogenous, boolean bonf, boolean fdr, Activity pm) {
        super(areSamplePaired, dataToPlot, usePairing, bonf, fdr, pm);
        this.group1 = group1;
        this.group2 = group2;
        this.isHomogenous = isHomogenous;

        // Requires group1 to have at least one sample; every sample's value arrays are read up to
        // this many features.
        this.featureCount = ((ExperimentalSample)(group1.getSamples().get(0))).getRowCount();

        List<Experimental> groups = new ArrayList<Experimental>(2);
        groups.add(group1);
        groups.add(group2);
        StatisticalAnalysisEnum anaEnum = StatisticalAnalysisEnum.TTEST_ORIGINAL;
        // Any data kind other than normalized or transformed keeps the original-data t-test key.
        if (dataToPlot.equals(SampleData.NORMALIZED))
            anaEnum = StatisticalAnalysisEnum.TTEST_NORMALIZED;
        else if (dataToPlot.equals(SampleData.TRANSFORMED))
            anaEnum = StatisticalAnalysisEnum.TTEST_TRANSFORMED;
        // The key lists group1 before group2, the same order as the group1 minus group2
        // differences computed below.
        this.analysisKey = ExperimentFactory.getInstance().createAnalysisKey(group1.getExperiment(), anaEnum, groups);

    }

    /**
     * Calculates (and optionally corrects) t-test statistics, p-values, FC for the selected groups of samples in the selected SampleData
     * @return
     * @throws InterruptedException
     */
    public final StatisticalInfoHolder getTtestStatisticalInfo() throws InterruptedException {
        // Pairing must be both present in the design and requested; otherwise the unpaired test
        // runs even for paired samples.
        if (usePairing && areSamplePaired){
            return getPairedTtestStatisticalInfoHolder(featureCount, columnEnum, group1, group2, group1.getPairToMemberMap(), group2.getPairToMemberMap());
        } else {
            double[][] values1 = getGroupValues(group1);
            double[][] values2 = getGroupValues(group2);

            final double[] meanDiff = new double[featureCount]; // of log-data
            final double[] foldChange = new double[featureCount]; // of nonlog-data
            final double[] statisticalTest = new double[featureCount];
            final double[] pValues = new double[featureCount];

            int groupSize1 = group1.getSamples().size();
            int groupSize2 = group2.getSamples().size();

            // Pooled degrees of freedom; the unpaired helper replaces it per feature when
            // variances are not assumed equal.
            double degreeOfFreedom = groupSize1 + groupSize2 - 2;
            // One sample per group gives 0, leaving no variance estimate, so only means and fold
            // changes are filled; this branch reports no progress and does not check for an abort.
            if (groupSize1 + groupSize2 - 2 <= 0 ){
                double mean1, mean2;
                for (int feature = 0; feature < featureCount; feature++){
                    double sum1 = 0D;
                    for (int array = 0; array < groupSize1; array++){
                        sum1 += values1[array][feature];
                    }
                    mean1 = sum1 / groupSize1;
                    double sum2 = 0D;
                    for (int array = 0; array < groupSize2; array++){
                        sum2 += values2[array][feature];
                    }
                    mean2 = sum2 / groupSize2;

                    if (Math.abs(mean1) < EPSILON && Math.abs(mean2) < EPSILON){
                        meanDiff[feature] = 0D;
                        foldChange[feature] = 1D;
                    } else {
                        // Fold change is signed by direction: means 4 and 2 give 2, while means 2
                        // and 4 give -2, marking group2 as larger.
                        meanDiff[feature] = mean1 - mean2;
                        if (mean1 > mean2){
                            foldChange[feature] = mean1 / mean2;
                        } else {
                            foldChange[feature] = -mean2 / mean1;
                        }
                    }
                }
                // Without degrees of freedom the t statistics and p-values are undefined, so every
                // entry is NaN.
                Arrays.fill(statisticalTest, Double.NaN);
                Arrays.fill(pValues, Double.NaN);
                StatisticalInfoHolder info = new StatisticalInfoHolder(analysisKey, meanDiff, foldChange, statisticalTest, pValues);
                // The correction columns reuse the same NaN p-value array, since there is nothing
                // to correct.
                if (fdr){
                    info.addColumn((CustomColumnEnum<Double>) StatisticalAnalysisColumnEnum.FDR, pValues);
                }
                if (bonf){
                    info.addColumn((CustomColumnEnum<Double>)StatisticalAnalysisColumnEnum.BONFERRONI, pValues);
                }
                return info;
            } else {
                for (int feature = 0; feature < featureCount; feature++){
                    setStatisticalInfoUnpairedTtest(feature, groupSize1, values1, groupSize2, values2, meanDiff, foldChange, statisticalTest, pValues, degreeOfFreedom);
                    // checkStop may throw InterruptedException to abort the run; after feature
                    // index 3 of 8 the progress is 4/8 = 0.5.
                    pm.checkStop();
                    pm.setProgress((double)(feature + 1) / (double)featureCount);
                }

                StatisticalInfoHolder info = new StatisticalInfoHolder(analysisKey, meanDiff, foldChange, statisticalTest, pValues);
                // The corrections work over all features together, so they run only after the loop
                // has filled every p-value.
                addCorrectedPValues(pValues, info);
                return info;
            }
        }
    }


    /** Flash paired statistics calculations */
    public final StatisticalInfoHolder getPairedTtestStatisticalInfoHolder(int featureCount, SampleColumnEnum<Double> columnEnum, ExperimentalGroup  group1, ExperimentalGroup group2,
                                                                Map<String, ExperimentalSample> pairToSampleMap1, Map<String, ExperimentalSample> pairToSampleMap2) throws InterruptedException {
        // Degrees of freedom are group1's sample count minus one, so 3 pairs give 2.
        double degreeOfFreedom = group1.getSamples().size() - 1;
        final TDistribution tdist = new TDistribution(degreeOfFreedom);
        final double[] meanDiff = new double[featureCount]; // of log-data
        final double[] foldChange = new double[featureCount]; // of nonlog-data
        final double[] statisticalTest = new double[featureCount];
        final double[] pValues = new double[featureCount];
        Map<String, DifferenceCalculator> pairToDifference = new HashMap<String, DifferenceCalculator>();
        DifferenceCalculator diffCalc;
        // Each pair key must be present in both maps; the group1 sample's column becomes d1 and
        // the group2 sample's column d2.
        for (String key : pairToSampleMap1.keySet()){
            diffCalc = new DifferenceCalculator(((DoubleColumn)(pairToSampleMap1.get(key)).getSampleColumn(columnEnum)).toDoubleArray(),  ((DoubleColumn)(pairToSampleMap2.get(key)).getSampleColumn(columnEnum)).toDoubleArray());
            pairToDifference.put(key, diffCalc);
        }
        // One tdist is shared by all features, since the degrees of freedom are the same for each.
        for (int feature = 0; feature < featureCount; feature++){
            setStatisticalInfoPairedTtest(pairToDifference, pairToDifference.size(), columnEnum, meanDiff, foldChange, statisticalTest, pValues, feature, tdist);
            pm.checkStop();
            pm.setProgress((double)(feature + 1) / (double)featureCount);
        }
        StatisticalInfoHolder info = new StatisticalInfoHolder(analysisKey, meanDiff, foldChange, statisticalTest, pValues);
        if (fdr){
            info.addColumn((CustomColumnEnum<Double>)StatisticalAnalysisColumnEnum.FDR, pValues);
        }
        if (bonf){
            info.addColumn((CustomColumnEnum<Double>)StatisticalAnalysisColumnEnum.BONFERRONI, pValues);
        }
        // addColumn is a map put, so when a flag is set, the corrected array replaces the raw
        // p-value entry added just above under the same key.
        addCorrectedPValues(pValues, info);
        return info;
    }

    //The calculation subfunctions for minimizing calculation complexity inside loop
    private final void setStatisticalInfoUnpairedTtest(int feature, int groupSize1, double[][] values1,
                int groupSize2, double[][] values2, double[] meanDiff, double[] foldChange,
                double[] statisticalTest, double[] pValues, double degreesOfFreedom){
        // Built anew for every feature with the pooled degrees of freedom, and replaced below when
        // variances are not assumed equal.
        TDistribution tdist = new TDistribution(degreesOfFreedom);
        double sum1 = 0D;
        double squaredSum1 = 0D;
        for (int array = 0; array < groupSize1; array++){
            sum1 += values1[array][feature];
            squaredSum1 += values1[array][feature] * values1[array][feature];
        }
        double mean1 = sum1 / groupSize1;
        // Sum of squared deviations from the mean via Σx² − (Σx)²/n: values 1, 2, 3 give 14 − 36/3
        // = 2.
        double ssd1 = squaredSum1 - ((sum1 * sum1) / groupSize1);
        double sum2 = 0D;
        double squaredSum2 = 0D;
        for (int array = 0; array < groupSize2; array++){
            sum2 += values2[array][feature];
            squaredSum2 += values2[array][feature] * values2[array][feature];
        }
        double mean2 = sum2 / groupSize2;
        double ssd2 = squaredSum2 - ((sum2 * sum2) / groupSize2);
        // Near-zero means in both groups get a fixed result of t 0 and p 1 instead of a computed
        // test.
        if (Math.abs(mean1) < EPSILON && Math.abs(mean2) < EPSILON) {
            meanDiff[feature] = 0D;
            foldChange[feature] = 1D;
            statisticalTest[feature] = 0D;
            pValues[feature] = 1D;
        } else {
            meanDiff[feature] = mean1 - mean2;
            if (mean1 > mean2){
                foldChange[feature] = mean1 / mean2;
            } else {
                foldChange[feature] = -mean2 / mean1;
            }
            // Example: group1 {1,2,3} and group2 {4,5,6} have means 2 and 5 and ssd 2 each, so the
            // pooled statistic is -3 / sqrt((1/3+1/3)·4/4) ≈ -3.67.
            double testStatistics = getTestStatistics(groupSize1, groupSize2, mean1, ssd1, mean2, ssd2, isHomogenous);
            //t-Statistics
            statisticalTest[feature] = testStatistics;
            //If variance inhomogenous, need degrees of freedom for Satterwaithe approximation of t-dist
            if (!isHomogenous){
                // q1 and q2 are each group's sample variance divided by its size, the squared
                // standard errors of the two means.
                double q1 = ssd1 / ((groupSize1 - 1) * groupSize1);
                double q2 = ssd2 / ((groupSize2 - 1) * groupSize2);
                // Welch–Satterthwaite degrees of freedom: for the example above q1 = q2 = 1/3,
                // giving (2/3)² / ((1/9)/2 + (1/9)/2) = 4, the same as the pooled value.
                tdist = new TDistribution( Math.pow( (q1 + q2) , 2 )/ ( ((q1 * q1) / (groupSize1 - 1) )+ ((q2*q2)/(groupSize2 - 1)) ) );
            }
            double cumulativeProb = tdist.cumulativeProbability(testStatistics);
            // Two-sided p-value from the symmetric distribution: t = 0 gives a cumulative
            // probability of 0.5 and p = 1, and the sign picks the tail so p never exceeds 1.
            pValues[feature] = testStatistics >= 0 ? 2 * (1D - cumulativeProb) : 2 * cumulativeProb;
        }
    }

    /**
     * Fills one feature's entries; the difference and ratio arrays are filled in the same key
     * order, so entry i of each belongs to the same pair.
     */
    private final void setStatisticalInfoPairedTtest(Map<String, DifferenceCalculator> pairToDiffCalc, int pairs, SampleColumnEnum<Double> columnEnum, double[] meanDiff, double[] foldChange,
                                                     double[] statisticalTest, double[] pValues, int feature, TDistribution tdist){
        double[] difference = new double[pairs];
        DifferenceCalculator differenceCalculator;
        int w = 0;
        int ww = 0;
        double[] fcs = new double[pairs];
        for (String key : pairToDiffCalc.keySet()){
            differenceCalculator = pairToDiffCalc.get(key);
            difference[w++] = differenceCalculator.getDifference(feature);
            fcs[ww++] = differenceCalculator.getRatio(feature);
        }
        double sum = 0D;
        double squaredSum = 0D;
        double sumfcs = 0D;

        for(int i = 0; i < difference.length; i++){
            sum += difference[i];
            sumfcs += fcs[i];
            squaredSum += difference[i] * difference[i];
        }

        // Each stored difference is group2 minus group1, so negating their mean yields the mean of
        // group1 minus group2.
        meanDiff[feature] = -sum / difference.length; // NOTE: The +/- signs here are changed such that both the assumption that the order between the samples matches is respected, and such that the output of this function correspond to the output of the non-paired testing function.
        // Fold change comes from the mean per-pair ratio group2/group1: ratios 2 and 4 average 3
        // and give -3, while ratios 0.5 and 0.5 give 2.
        if (sumfcs / fcs.length > 1){
            foldChange[feature] = -sumfcs / fcs.length;
        } else {
            foldChange[feature] = 1 / (sumfcs / fcs.length);
        }
        // Mean difference over its standard error: pairs (1,2), (2,4), (3,5) have differences 1,
        // 2, 2, so meanDiff = -5/3, the standard error is sqrt((9 − 25/3)/6) = 1/3, and t = -5.
        statisticalTest[feature] = meanDiff[feature] / Math.sqrt((squaredSum - (sum * sum / pairs)) / (pairs * (pairs -1)));
        double cumulativeProb = tdist.cumulativeProbability(statisticalTest[feature]);
        pValues[feature] = statisticalTest[feature] >= 0 ? 2 * (1D - cumulativeProb) : 2 * cumulativeProb; //   Helped by the symmetry of the T-distribution of calculating the two tailed pvalue from the one tailed.. TODO: Check this
    }

    // Pooled-variance t statistic when variances are equal, Welch's t statistic otherwise
    private double getTestStatistics(int arrayNumber1, int arrayNumber2, double mean1, double ssd1, double mean2, double ssd2, boolean isHomogenous) {
        // (ssd1 + ssd2)/(n1+n2-2) is the pooled variance, scaled by 1/n1 + 1/n2 to give the
        // variance of the mean difference.
        if (isHomogenous){
            return ((mean1 - mean2) / Math.sqrt((1D / arrayNumber1 + 1D / arrayNumber2) * (ssd1 + ssd2) / (arrayNumber1 + arrayNumber2 - 2)));
        } else {
            // Each ssd/((n-1)·n) is that group's sample variance over its size; the two terms are
            // summed without pooling.
            return (mean1 - mean2) / Math.sqrt((ssd1 / ((arrayNumber1 - 1) * arrayNumber1)) + (ssd2 / ((arrayNumber2 - 1) * arrayNumber2)));
        }
    }

    /** Simplistic internal class which holds two double arrays and its difference and ratio */
    private static class DifferenceCalculator{
        /**
         * Both arrays are held by reference, and every feature index passed in must lie within
         * both.
         */
        private double[]d1, d2;
        public DifferenceCalculator(double[] d1, double[] d2){
            this.d1 = d1;
            this.d2 = d2;
        }

        /**
         * Returns the difference between the first and second DoubleArray's values at the chosen column.
         * @param feature
         * @return
         */
        private double getDifference(int feature){
            // Group2 minus group1 for one pair; the caller negates the mean of these.
            return d2[feature] - d1[feature];
        }
        private double getRatio(int feature){
            // Ratio of the group2 value to the group1 value; a zero group1 value gives an infinite
            // or NaN ratio under double arithmetic.
            return d2[feature] / d1[feature];
        }
    }
}
