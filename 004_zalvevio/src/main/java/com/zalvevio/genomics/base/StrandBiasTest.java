package com.zalvevio.genomics.base;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;

/**
  Perform a strand-bias chi-squared test.
 */
public class StrandBiasTest implements PileupFilter {
	private ChiSquaredDistribution chiSquared;
	private double pValueThreshold;

	public StrandBiasTest(double thr) {
		pValueThreshold = thr;
		// All p-values use a chi-squared distribution with 2 degrees of freedom.
		chiSquared = new ChiSquaredDistribution(2);
	}

	public static double strandBiasPValue(PileupCounts counts, byte symbol) {
		// The threshold only affects accept, so the static helpers pass 0.
		return new StrandBiasTest(0).symbolPValue(counts, symbol);
	}
	
	public static double computePValue(double r1, double r2, double a1, double a2) {
		return new StrandBiasTest(0.0).tablePValue(r1, r2, a1, a2);
	}
	
	/**
	  Compute strand bias chi-squared test for symbol.
	 */
	private double symbolPValue(PileupCounts counts, byte symbol) {
		int r1, r2, a1, a2;
		
		r1 = counts.getReverseCount(symbol);
		r2 = counts.getQualityCount(symbol);
		a1 = a2 = 0;
		// a1 and a2 sum over all symbols, including the tested one, so they contain r1 and r2.
		for (byte b = -1; b<=4; b++) {
			a1 += counts.getReverseCount(b);
			a2 += counts.getQualityCount(b);
		}
		
		return tablePValue(r1, r2, a1, a2);
	}


	/**
	  Compute strand bias chi-squared test for frequencies.
	 */
	private double tablePValue(double r1, double r2, double a1, double a2) {
		double totalRef = r1 + r2;
		double totalAlt = a1 + a2;
		double total = totalRef + totalAlt;
		double chi2 = 0;
		double expectedR1, expectedA1;

		// Expected cell = row total * column total / grand total. For r1=10, r2=0, a1=10, a2=10,
		// expectedR1 = 10*20/30 = 6.67 and expectedA1 = 13.33.
		expectedR1 = totalRef * (r1+a1) / total;
		expectedA1 = totalAlt * (r1+a1) / total;
		// Cells with zero expectation are skipped. An empty table gives NaN expectations, which
		// fail the > 0 test, so chi2 stays 0 and the p-value is 1.
		if (expectedR1 > 0) chi2 += chiSquaredTerm(r1-expectedR1, expectedR1, 0.05);
		if (expectedA1 > 0) chi2 += chiSquaredTerm(a1-expectedA1, expectedA1, 0.05);

		expectedR1 = totalRef * (r2+a2) / total;
		expectedA1 = totalAlt * (r2+a2) / total;
		if (expectedR1 > 0) chi2 += chiSquaredTerm(r2-expectedR1, expectedR1, 0.05);
		if (expectedA1 > 0) chi2 += chiSquaredTerm(a2-expectedA1, expectedA1, 0.05);

		// Upper-tail probability of the statistic.
		return 1 - chiSquared.cumulativeProbability(chi2);
	}

	/**
	  Compute a chi-squared term for a cell in the table where diff is the difference
	 between observed and expected, expected is the expected value, and correction is
	 multiplied with the expected value and subtracted from the absolute difference;
	 the term is 0 if that result is negative.
	 */
	private double chiSquaredTerm(double diff, double expected, double correction) {

		// For diff 3.33 and expected 6.67 the corrected difference is 3.0 and the term 1.35.
		// Differences within 5% of the expectation contribute nothing.
		diff = Math.abs(diff) - correction*expected;
		if (diff < 0) return 0;
		return diff*diff / expected;
	}
	

	/**
	  Accept if and only if the p-value is >= the strand bias p-value threshold.
	 */
	@Override
	public boolean accept(PileupCounts counts, byte symbol) {
		return symbolPValue(counts, symbol) >= pValueThreshold;
	}
}
