/*
 * Tallies strongly supported site calls into a cloned SNP model and adds the tallies to the shared
 * model when results complete. For each match, reset clones the model, clears its base counts and
 * makes its error context the quality context. CountingFilter accepts only near-unanimous sites,
 * and onCall adds 1.0 to the base count of the called symbol's simple site type. CountMergeResult
 * adds the clone's counts to the model on allDone, then forwards completion.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SnpModel;

import java.util.List;

/**
 * Histogram the strong site calls
 */
public class SnpCountCollector extends ErrorModelVariantBuilder {

	private SnpModel model;
	private SnpModel countModel;

	public SnpCountCollector( SnpModel model, List<PileupFilter> filters, List<MappingVariant> variantLists[] ) {
		super(model.context, filters, variantLists);
		this.model = model;
	}

	public VariantIteratorNode getParent() {
		return new SnpCountCollector(this.model, this.filters, this.variantLists);
	}

	public PositionCursor getState() {
		return new CountingFilter();
	}

	private class CountingFilter extends SiteCaller {

		protected boolean shouldCall( byte origSymbol, int maxCount, int count, int nextPlaceCount ) {

			// Only check for valid bases
			if (origSymbol == 4) {
				return false;
			}

			// Required agreement loosens with depth: up to 5 reads all must agree, up to 10 one
			// may differ, and up to 20 two may, with a runner-up of at most 1. Above 20, at least
			// 90% must agree and the runner-up may be at most 1 + maxCount/20 in integer division;
			// for 40 that means count of at least 36 and runner-up of at most 3.
			if (maxCount <= 5) {
				if (count < maxCount) {
					return false;
				}
			} else if (maxCount <= 10) {
				if (count < maxCount - 1) {
					return false;
				}
			} else if (maxCount <= 20) {
				if (count < maxCount - 2 || nextPlaceCount > 1) {
					return false;
				}
			} else {
				if (count < maxCount * .9 || nextPlaceCount > 1 + maxCount / 20) {
					return false;
				}
			}

			return true;
		} // shouldCall method


		protected void onCall( byte call ) {

			countModel.getSimpleSiteType(call).addBaseCount(1.0);

		} // onCall method

	} // CountingFilter inner class


	public void reset( int matchLength, int refLength, boolean isReverse ) {

		super.reset(matchLength, refLength, isReverse);

		try {
			this.countModel = (SnpModel) this.model.clone();
		} catch ( CloneNotSupportedException cne ) {
			throw new IllegalArgumentException("Clone not supported");
		}

		this.countModel.clearBaseCounts();
		// The clone's context becomes the quality context, so error counts from this match land in
		// the clone that is merged later.
		this.qualityErrorContext = this.countModel.context;

	} //Reset Method


	public class CountMergeResult implements IteratorResult {

		private SnpModel counts;
		private IteratorResult next;

		public CountMergeResult( SnpModel counts, IteratorResult next ) {
			this.counts = counts;
			this.next = next;
		}

		public void allDone() {
			model.addBaseCounts(this.counts);
			this.next.allDone();
		}
	} // CountMergeResult class

	public IteratorResult getResult() {
		return new CountMergeResult(this.countModel, super.getResult());
	}
}
