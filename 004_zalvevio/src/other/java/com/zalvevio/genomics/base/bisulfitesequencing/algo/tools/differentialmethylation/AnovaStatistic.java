/*
 * Turns a methylation call matrix into a site test result by comparing the per-sample methylation
 * ratios of group one against those of group two with a one-way ANOVA. The result carries the
 * interval, position count, and each group's sample count, total coverage and methylated count,
 * whether or not a p-value was computed.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.inference.OneWayAnova;

/**
 * Converter of methylation call matrices to differential methylation site test results, using One-way ANOVA.
 * 
 */
public class AnovaStatistic implements MatrixConverter {

    /** The ANOVA calculator. */
    private final OneWayAnova anova = new OneWayAnova();

    @Override
    public SiteTestResult convert(MethylationCallMatrix matrix) {
        List<double[]> categories = new ArrayList<double[]>(2);
        categories.add(matrix.getGroupOneRatios());
        categories.add(matrix.getGroupTwoRatios());
        int caseSamples = matrix.getGroupOneCount();
        int controlSamples = matrix.getGroupTwoCount();
        double pValue;
        // ANOVA needs at least two values per group to estimate within-group variance, so a
        // smaller group gets -1, which marks the p-value as not calculated.
        if (caseSamples < 2 || controlSamples < 2) {
            pValue = -1;
        } else {
            pValue = anova.anovaPValue(categories);
        }
        return new SiteTestResult(matrix.getInterval(),
                                  matrix.getPositionCount(),
                                  caseSamples,
                                  matrix.getGroupOneTotalCoverage(),
                                  matrix.getGroupOneMethylated(),
                                  controlSamples,
                                  matrix.getGroupTwoTotalCoverage(),
                                  matrix.getGroupTwoMethylated(),
                                  pValue);
    }

    
    
}
