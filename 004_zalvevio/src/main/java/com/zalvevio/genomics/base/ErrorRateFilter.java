/*
 * Decides, per site, which calls are accepted, rejecting sites whose runner-up count is large or
 * which the error policy covers. ErrorFilter supplies shouldCall, and its onCall does nothing.
 * reset gives each match a clone of the error context with base counts cleared, as the quality
 * context. getResult wraps the base result so that on allDone those counts go into the shared
 * context before the wrapped result completes.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;

import java.util.List;

/**
 * Filter Base Error from Alleles
 */
public class ErrorRateFilter extends ErrorModelVariantBuilder {

	private int minCount;
	private double maxErrorRate;
	private int position;
	private final ForcedReference.CoverageTest errorPolicy;

	public ErrorRateFilter( ErrorContext errorContext, int minCount, double maxErrorRate,
	                        List<PileupFilter> filters, List<MappingVariant> variantLists[], ForcedReference.CoverageTest errorPolicy ) {

		super(errorContext, filters, variantLists);
		// The rate is capped at 0.05; for example, 0.2 becomes 0.05.
		if (maxErrorRate > 0.05) {
			maxErrorRate = 0.05;
		}
		this.minCount = minCount;
		this.maxErrorRate = maxErrorRate;
		this.errorPolicy = errorPolicy;
	}

	public VariantIteratorNode getParent() {
		return new ErrorRateFilter(this.errorContext, this.minCount, this.maxErrorRate, this.filters, this.variantLists, this.errorPolicy);
	}

	public PositionCursor getState() {
		return new ErrorFilter();
	}

	public void setDepth( int position ) {
		super.setDepth(position);
		this.position = position;
	}

	/**
	 * Reject alleles with too many mismatches
	 */
	private class ErrorFilter extends SiteCaller {

		@Override
		protected boolean shouldCall( byte origSymbol, int maxCount, int count, int nextPlaceCount ) {

			// Only check for valid bases
			if (origSymbol == 4) {
				return false;
			}

			// A site is rejected when the runner-up is both at least maxErrorRate of the top count
			// and at least minCount; with top 100, rate 0.05 and minCount 3, a runner-up of 5 is
			// rejected and 4 is not.
			if (nextPlaceCount >= maxCount * maxErrorRate && nextPlaceCount >= minCount) {
				return false;
			}

			int depth = getIndex();

			// Sites the error policy covers at this position and depth are rejected too.
			if (errorPolicy.covers(position, origSymbol, depth)) {
				return false;
			}

			return true;
		}

		@Override
		protected void onCall( byte call ) {
			return;
		}

	} // ErrorFilter inner class

	@Override
	public void reset( int matchLength, int refLength, boolean isReverse ) {

		super.reset(matchLength, refLength, isReverse);

		// A fresh clone per match, with base counts cleared, so counts from one match start from
		// zero.
		try {
			this.qualityErrorContext = this.errorContext.clone();
		} catch ( CloneNotSupportedException cne ) {
			throw new IllegalArgumentException(cne);
		}

		this.qualityErrorContext.resetBaseCounts();
	}

	private class ErrorContextResult implements IteratorResult {

		private ErrorContext counts;
		private IteratorResult next;

		public ErrorContextResult( ErrorContext counts, IteratorResult next ) {
			this.counts = counts;
			this.next = next;
		}

		/**
		 * Base counts reach the shared context before the wrapped result's allDone.
		 */
		public void allDone() {
			errorContext.transferBaseCounts(this.counts);
			this.next.allDone();
		}
	} // ErrorContextResult class

	public IteratorResult getResult() {
		return new ErrorContextResult(this.qualityErrorContext, super.getResult());
	}

}
