/*
 * Scores pooled read counts with a one-sided Fisher exact test, for both a Window and a
 * MethylationCallMatrix, and wraps the counts and p-value in the matching result type. All reads
 * form the population, methylated reads are the successes and case reads are the draw. The p-value
 * is therefore the chance of seeing at least the observed number of methylated case reads.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation;

import org.apache.commons.math3.distribution.HypergeometricDistribution;

public class FisherExactStatistic implements WindowStatistic, MatrixConverter {

	@Override
	public DifferentiallyMethylatedRegion calculate(Window window) {
		final int caseCoverageSum = window.getCaseCoverageSum();
		final int caseMetylatedCoverageSum = window.getCaseMethylatedCoverageSum();
		final int controlCoverageSum = window.getControlCoverageSum();
		final int controlMetylatedCoverageSum = window.getControlMethylatedCoverageSum();

		final double pValue;
		{
			final int populationSize = caseCoverageSum + controlCoverageSum;
			final int successCount = caseMetylatedCoverageSum + controlMetylatedCoverageSum;
			final int sampleSize = caseCoverageSum;

			// The hypergeometric constructor rejects an empty population, so zero total coverage
			// is reported as the sentinel -1 instead.
			if (populationSize < 1) {
				pValue = -1;
			} else {
				final HypergeometricDistribution hgd = new HypergeometricDistribution(populationSize, successCount, sampleSize);
				// Upper tail P(X >= k), computed as one minus the CDF at k-1; e.g. with k = 0 the
				// CDF at -1 is 0, so the p-value is 1.
				pValue = 1.0 - hgd.cumulativeProbability(caseMetylatedCoverageSum - 1);
			}
		}

		// The window's group count is stored as the region's site count.
		return new DifferentiallyMethylatedRegion(	window.getInterval(),
				window.getGroupCount(),
				window.getCaseSampleCount(),
				caseCoverageSum,
				caseMetylatedCoverageSum,
				window.getControlSampleCount(),
				controlCoverageSum,
				controlMetylatedCoverageSum,
				pValue);
	}

	/**
	 * The same test over the reads of the matrix: group one (case) against group two (control).
	 */
	@Override
	public SiteTestResult convert(MethylationCallMatrix matrix) {
		final int caseCoverageSum = matrix.getGroupOneTotalCoverage();
		final int caseMetylatedCoverageSum = matrix.getGroupOneMethylated();
		final int controlCoverageSum = matrix.getGroupTwoTotalCoverage();
		final int controlMetylatedCoverageSum = matrix.getGroupTwoMethylated();

		final double pValue;
		{
			final int populationSize = caseCoverageSum + controlCoverageSum;
			final int successCount = caseMetylatedCoverageSum + controlMetylatedCoverageSum;
			final int sampleSize = caseCoverageSum;

			if (populationSize < 1) {
				pValue = -1;
			} else {
				final HypergeometricDistribution hgd = new HypergeometricDistribution(populationSize, successCount, sampleSize);
				pValue = 1.0 - hgd.cumulativeProbability(caseMetylatedCoverageSum - 1);
			}
		}

		// Group one fills the case fields and group two fills the control fields.
		return new SiteTestResult(matrix.getInterval(),
				matrix.getPositionCount(),
				matrix.getGroupOneCount(),
				caseCoverageSum,
				caseMetylatedCoverageSum,
				matrix.getGroupTwoCount(),
				controlCoverageSum,
				controlMetylatedCoverageSum,
				pValue);
	}

}
