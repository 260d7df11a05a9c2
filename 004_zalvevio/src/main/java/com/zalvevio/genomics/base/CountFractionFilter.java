/*
 * Accepts a pileup symbol only when its forward count reaches minCount and that count divided by
 * the total depth reaches minFraction.
 */
package com.zalvevio.genomics.base;

public class CountFractionFilter implements PileupFilter {

	private int minCount;
	private double minFraction;

	public CountFractionFilter(int minCount, double minFraction) {
		this.minCount = minCount;
		// The 1e-9 slack lets an exact ratio such as 3/10 pass a 0.3 threshold despite
		// floating-point rounding.
		this.minFraction = minFraction - 1e-9;
	}

	@Override
	public boolean accept(PileupCounts counts, byte symbol) {
		boolean result;
		int cnt = counts.getForwardCount(symbol);
		result = cnt >= minCount;
		result = result && (cnt / (double)counts.getDepth() >= minFraction);
		return result;
	}

}
