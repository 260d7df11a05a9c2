/*
 * Computes a one-way ANOVA p-value that compares case and control samples, either for a Window
 * through calculate or for a MethylationCallMatrix through convert. Both paths put the result,
 * together with the counts and coverage sums, into a result object. Both apply the same rule: each
 * group needs at least two samples, otherwise the p-value is the sentinel -1.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.inference.OneWayAnova;

public class AnovaStatistic implements WindowStatistic, MatrixConverter {

    /**
     * One OneWayAnova instance is created per statistic and reused for every window and matrix
     * that goes through it.
     */
    private final OneWayAnova oneWayAnova;


    public AnovaStatistic() {
        oneWayAnova = new OneWayAnova();
    }


    @Override
    public DifferentiallyMethylatedRegion calculate(Window window) {

        // There are exactly two groups, case first and then control, and each holds per-sample
        // methylation level means.
        List<double[]> groupData = new ArrayList<double[]>(2);
        groupData.add(window.getCaseMethylationLevelMeans());
        groupData.add(window.getControlMethylationLevelMeans());
        double pValue;
        int caseSampleCount = window.getCaseSampleCount();
        int controlSampleCount = window.getControlSampleCount();
        // Commons Math's one-way ANOVA rejects a group with fewer than two values, so a window
        // with only one case or one control sample gets -1 instead of an exception. The caller
        // then drops any region whose p-value is below 0.
        if (caseSampleCount >= 2 && controlSampleCount >= 2) {
            pValue = oneWayAnova.anovaPValue(groupData);
        } else {
            pValue = -1d;
        }
        // Unlike ChiSquareStatistic, this keeps the case and control sample counts and coverage
        // sums separate in the region.
        return new DifferentiallyMethylatedRegion(
                window.getInterval(),
                window.getGroupCount(),
                caseSampleCount,
                window.getCaseCoverageSum(),
                window.getCaseMethylatedCoverageSum(),
                controlSampleCount,
                window.getControlCoverageSum(),
                window.getControlMethylatedCoverageSum(),
                pValue);
    }

    /**
     * Compares the per-sample methylation ratios of group one (case) and group two (control) of
     * the matrix; each group needs at least two samples, else the p-value is -1.
     */
    @Override
    public SiteTestResult convert(MethylationCallMatrix matrix) {
        List<double[]> groupData = new ArrayList<double[]>(2);
        groupData.add(matrix.getGroupOneRatios());
        groupData.add(matrix.getGroupTwoRatios());
        double pValue;
        if (matrix.getGroupOneCount() >= 2 && matrix.getGroupTwoCount() >= 2) {
            pValue = oneWayAnova.anovaPValue(groupData);
        } else {
            pValue = -1d;
        }
        return new SiteTestResult(
                matrix.getInterval(),
                matrix.getPositionCount(),
                matrix.getGroupOneCount(),
                matrix.getGroupOneTotalCoverage(),
                matrix.getGroupOneMethylated(),
                matrix.getGroupTwoCount(),
                matrix.getGroupTwoTotalCoverage(),
                matrix.getGroupTwoMethylated(),
                pValue);
    }
}
