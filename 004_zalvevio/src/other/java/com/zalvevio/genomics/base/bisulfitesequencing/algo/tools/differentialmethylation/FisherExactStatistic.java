/*
 * Turns a methylation call matrix into a site test result with a one-sided Fisher exact test on
 * read counts pooled over positions and samples. Group one's methylated count is scored against a
 * hypergeometric distribution built from all covered reads of both groups, all methylated reads,
 * and group one's coverage as the number drawn.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation;

import org.apache.commons.math3.distribution.HypergeometricDistribution;

/**
 * Converter of methylation call matrices to differential methylation site test results, using Fisher Exact test.
 * 
 */
public class FisherExactStatistic implements MatrixConverter {

    @Override
    public SiteTestResult convert(MethylationCallMatrix matrix) {
        int caseCoverage = matrix.getGroupOneTotalCoverage();
        int caseMethylation = matrix.getGroupOneMethylated();
        int controlCoverage = matrix.getGroupTwoTotalCoverage();
        int controlMethylation = matrix.getGroupTwoMethylated();
        int totalCoverage = caseCoverage + controlCoverage;
        int totalMethylated = caseMethylation + controlMethylation;
        int numberOfSuccesses = caseCoverage;
        
        double pValue;
        // No coverage leaves no distribution to build, so -1 marks the p-value as not calculated.
        if (totalCoverage < 1) {
            pValue = -1;
        } else {
            HypergeometricDistribution hypergeometric = new HypergeometricDistribution(totalCoverage,
                                                                                       totalMethylated,
                                                                                       numberOfSuccesses);
            // 1 - P(X <= k-1) is the upper tail P(X >= k). For example, with 20 reads, 10
            // methylated, 10 case reads and 9 of them methylated, the tail is (100 + 1) / 184756,
            // or about 0.00055.
            pValue = 1 - hypergeometric.cumulativeProbability(caseMethylation - 1);
        }
        
        return new SiteTestResult(matrix.getInterval(),
                                  matrix.getPositionCount(),
                                  matrix.getGroupOneCount(),
                                  caseCoverage,
                                  caseMethylation,
                                  matrix.getGroupTwoCount(),
                                  controlCoverage,
                                  controlMethylation,
                                  pValue);
        
    }

}
