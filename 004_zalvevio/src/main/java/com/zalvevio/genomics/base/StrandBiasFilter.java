/*
 * Accepts a pileup symbol or a mapping variant only when both of its two counts reach minFraction
 * of their sum. If the reversal observer reports only forward reads seen, everything is accepted.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.variation.PairedReversalObserver;

public class StrandBiasFilter implements PileupFilter, Filter<MappingVariant> {

	private double minFraction;
	private PairedReversalObserver reversalObserver;

	public StrandBiasFilter(double minFraction, PairedReversalObserver reversalObserver) {
		this.minFraction = minFraction;
		this.reversalObserver = reversalObserver;
	}

	@Override
	public boolean accept(PileupCounts counts, byte symbol) {
		// Passes the symbol's reverse count and quality count to isBalanced, in that order.
		return isBalanced(counts.getReverseCount(symbol), counts.getQualityCount(symbol));
	}

	@Override
	public boolean doesInclude(MappingVariant variant) {
		return isBalanced(variant.getForwardCount().intValue(), variant.getReverseCount().intValue());
	}
	
	public boolean isBalanced(int forwardCnt, int reverseCnt) {
		if (reversalObserver.getState() == PairedReversalObserver.PairedReversalState.ONLY_SEEN_FORWARD_READS) {
			return true;
		}
		int totalCnt = forwardCnt + reverseCnt;
		// A zero total makes both ratios NaN, so the test fails. No 1e-9 slack is applied here,
		// unlike the other fraction checks.
		return forwardCnt / (double)totalCnt >= minFraction
				&& reverseCnt / (double)totalCnt >= minFraction;
	}

}
