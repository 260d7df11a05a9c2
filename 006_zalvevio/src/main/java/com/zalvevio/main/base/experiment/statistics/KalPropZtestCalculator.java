package com.zalvevio.main.base.experiment.statistics;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.Experimental;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisColumnEnum;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisEnum;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Do a z-test on the counts divided by the total number of counts for each
 * group. The expected value of the variance of the statistical test is found
 * using the pooled proportion (number of successes/total number).
 */
public class KalPropZtestCalculator extends TestCalculator {

    private final ExperimentalGroup comparisonGroup;
    private final ExperimentalGroup referenceGroup;
    private final AnalysisKey analysisKey;

    /**
     * Calculate the z-proptest for the two groups indicated.
     */
    public KalPropZtestCalculator(ExperimentalGroup comparisonGroup, ExperimentalGroup referenceGroup,
            SampleData dataToUse, boolean bonf, boolean fdr, Activity pm) {
        super(false, dataToUse, false, bonf, fdr, pm);
        this.comparisonGroup = comparisonGroup;
        this.referenceGroup = referenceGroup;
        featureCount = comparisonGroup.getSamples().get(0).getRowCount();
        List<Experimental> groups = new ArrayList<>(2);
        groups.add(comparisonGroup);
        groups.add(referenceGroup);
        StatisticalAnalysisEnum anaEnum = StatisticalAnalysisEnum.KALZPROPTEST_ORIGINAL;
        if (dataToUse.equals(SampleData.NORMALIZED)) {
            anaEnum = StatisticalAnalysisEnum.KALZPROPTEST_NORMALIZED;
        } else if (dataToUse.equals(SampleData.TRANSFORMED)) {
            anaEnum = StatisticalAnalysisEnum.KALZPROPTEST_TRANSFORMED;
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
    public final StatisticalInfoHolder getZpropTestStatisticalInfo() throws InterruptedException {
        //we assume that groups have one pooled sample
        double[] comparisonGroupCounts = getGroupValues(comparisonGroup)[0];
        double[] referenceGroupCounts = getGroupValues(referenceGroup)[0];
        double totalComparisonGroup = 0;
        double totalReferenceGroup = 0;
        // This loop reads the reference column by comparison indices, so the reference column must
        // be at least as long as the comparison column.
        for (int i = 0; i < comparisonGroupCounts.length; i++) {
            totalComparisonGroup += comparisonGroupCounts[i];
            totalReferenceGroup += referenceGroupCounts[i];
        }
        double[] proportionsComparisonGroup = new double[comparisonGroupCounts.length];
        double[] proportionsReferenceGroup = new double[referenceGroupCounts.length];
        for (int i = 0; i < proportionsReferenceGroup.length; i++) {
            // The arrays start at zero, so += acts as assignment. A zero group total makes every
            // proportion NaN.
            proportionsComparisonGroup[i] += comparisonGroupCounts[i] / totalComparisonGroup;
            proportionsReferenceGroup[i] += referenceGroupCounts[i] / totalReferenceGroup;
        }
        //generate standard normal for calculating p values
        NormalDistribution normdist = new NormalDistribution(0, 1);

        double[] diff = new double[featureCount];
        double[] foldChange = new double[featureCount];
        double[] statisticalTest = new double[featureCount];
        double[] pValues = new double[featureCount];
        for (int i = 0; i < proportionsReferenceGroup.length; i++) {
            // no difference (p-value 1) if both proportions are 0
            if (proportionsComparisonGroup[i] == 0.0 && proportionsReferenceGroup[i] == 0.0) {
                diff[i] = 0;
                foldChange[i] = 1;
                statisticalTest[i] = 0;
            } else {
                diff[i] = proportionsComparisonGroup[i] - proportionsReferenceGroup[i];
                if (diff[i] > 0) {
                    foldChange[i] = proportionsComparisonGroup[i] / proportionsReferenceGroup[i];
                } else {
                    // A zero comparison proportion with a positive reference proportion gives a
                    // fold change of negative infinity.
                    foldChange[i] = -proportionsReferenceGroup[i] / proportionsComparisonGroup[i];
                }
                //calculate p0=(x1+x2)/(n1+n2)
                double p0 = (comparisonGroupCounts[i] + referenceGroupCounts[i]) / (totalComparisonGroup + totalReferenceGroup);
                double p0times1minusp0 = p0 * (1 - p0);
                statisticalTest[i] = diff[i] / Math.sqrt(p0times1minusp0 * (1 / totalComparisonGroup + 1 / totalReferenceGroup));
            }

            double cumulativeProb = normdist.cumulativeProbability(statisticalTest[i]);
            //clamp cumulativeProb to [0, 1]
            cumulativeProb = Math.min(1.0, cumulativeProb);
            cumulativeProb = Math.max(0.0, cumulativeProb);
            pValues[i] = (statisticalTest[i] >= 0) ? //cumulative prob of 0 = 0.5 -> pvalue for 0 = 1
                    2 * (1 - cumulativeProb) //gives pvalue for positive statistic
                    : 2 * cumulativeProb; //gives pvalue for negative statistic
        }
        StatisticalInfoHolder info = new StatisticalInfoHolder(analysisKey, diff, foldChange, statisticalTest, pValues);
        if (fdr) {
            info.addColumn(StatisticalAnalysisColumnEnum.FDR, pValues);
        }
        if (bonf) {
            info.addColumn(StatisticalAnalysisColumnEnum.BONFERRONI, pValues);
        }
        addCorrectedPValues(pValues, info);
        return info;
    }
}
