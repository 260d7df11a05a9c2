/*
 * Runs a per-row two-proportion z-test between one sample from each of two groups. The constructor
 * fixes the row count and builds an analysis key whose type follows the sample data kind. compute
 * turns each row's count into a share of that sample's total and takes the difference and a signed
 * fold change of the two shares. It then derives a z-score from the pooled proportion and a
 * two-tailed p-value from the standard normal distribution, all collected into a Result2.
 */
package com.zalvevio.main.base.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisColumnEnum;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisEnum;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.distribution.NormalDistribution;

public class KalzProportionTest extends GroupStatisticsBase {
    private final ExperimentalGroup group1;
    private final ExperimentalGroup group2;
    private final AnalysisKey analysisKey;

    /**
     * NORMALIZED and TRANSFORMED select their own analysis types, and any other value keeps the
     * ORIGINAL type. group1 needs a first sample to supply the row count.
     */
    public KalzProportionTest(ExperimentalGroup group1, ExperimentalGroup group2, SampleData sampleData,
                              boolean computeFDR, boolean computeBonferroni, Activity cancelHandler) {
        super(false, sampleData, false, computeBonferroni, computeFDR, cancelHandler);
        this.group1 = group1;
        this.group2 = group2;

        // properties for the results
        rowCount = group1.getSamples().get(0).getRowCount();

        List<ExperimentalGroup> groups = new ArrayList<ExperimentalGroup>(2);
        groups.add(group1);
        groups.add(group2);

        StatisticalAnalysisEnum analysisType = StatisticalAnalysisEnum.KALZPROPTEST_ORIGINAL;
        if (sampleData.equals(SampleData.NORMALIZED)) {
            analysisType = StatisticalAnalysisEnum.KALZPROPTEST_NORMALIZED;
        } else if (sampleData.equals(SampleData.TRANSFORMED)) {
            analysisType = StatisticalAnalysisEnum.KALZPROPTEST_TRANSFORMED;
        }
        analysisKey = ExperimentFactory.getInstance().createAnalysisKey(group1.getExperiment(), analysisType, groups);
    }

    public final Result2 compute() throws InterruptedException {
        // We use signal column only at the moment and don't look at "column"
        double[] readCounts1 = getGroupValues(group1)[0];
        double[] readCounts2 = getGroupValues(group2)[0];

        // total reads per sample
        double readSum1 = 0.0;
        double readSum2 = 0.0;
        // Both arrays are indexed up to readCounts1.length, so the two samples must have the same
        // number of rows.
        for (int i = 0; i < readCounts1.length; i++) {
            readSum1 += readCounts1[i];
            readSum2 += readCounts2[i];
        }

        // compute proportions
        double[] proportion1 = new double[readCounts1.length];
        double[] proportion2 = new double[readCounts2.length];
        for (int i = 0; i < proportion2.length; i++) {
            proportion1[i] += readCounts1[i] / readSum1;
            proportion2[i] += readCounts2[i] / readSum2;
        }

        // to obtain p-values from the standard normal distribution
        NormalDistribution normDist = new NormalDistribution(0.0, 1.0);

        // initialize results arrays
        double[] deltas = new double[rowCount];
        double[] fc = new double[rowCount];
        double[] zscores = new double[rowCount];
        double[] pvals = new double[rowCount];

        // loop over genes
        for (int i = 0; i < proportion2.length; i++) {

            // obtain statistics
            if (proportion1[i] == 0.0 && proportion2[i] == 0.0) {
                deltas[i] = 0.0;
                fc[i] = 1.0;
                zscores[i] = 0.0;
            } else {
                // Compute mean difference.
                deltas[i] = proportion1[i]-proportion2[i];

                // Compute fold change.
                if (deltas[i] > 0.0) {
                    fc[i] = proportion1[i] / proportion2[i];     // up relative to group 2
                } else {
                    fc[i] = -proportion2[i] / proportion1[i];    // down relative to group 2
                }

                // Get z-score from the pooled proportion.
                double proportionNull = (readCounts1[i]+readCounts2[i]) / (readSum1+readSum2);
                double standardError = Math.sqrt(proportionNull * (1.0-proportionNull) * (1.0/readSum1 + 1.0/readSum2));
                zscores[i] = deltas[i] / standardError;
            }

            // p-value (two-tailed)
            double pval = Math.max(0.0, Math.min(1.0, normDist.cumulativeProbability(zscores[i])));
            pvals[i] = (zscores[i] >= 0.0) ? (2.0 * (1.0 - pval)) : (2.0 * pval);
        }

        // Return result
        Result2 result = new Result2(analysisKey, deltas, fc, zscores, pvals);
        // These columns are filled with the uncorrected pvals before applyCorrections receives the
        // same array and the result.
        if (fdrEnabled) {
            result.putColumn(StatisticalAnalysisColumnEnum.FDR, pvals);
        }
        if (bonferroniEnabled) {
            result.putColumn(StatisticalAnalysisColumnEnum.BONFERRONI, pvals);
        }
        applyCorrections(pvals, result);

        return result;
    }
}
