/*
 * Re-estimates an SnpModel from the reads at each site. reset clones the shared model into
 * workingModel and clears its counts; each cursor builds a SiteLikelihoodAccumulator on it, adds
 * likelihoods in pass 0, turns them into posterior counts in done(0), and in pass 1 hands each
 * site type its posterior and the site's error models through addErrorCounts. The ModelMergeResult
 * adds the working model's non-base counts back into the shared model when allDone runs.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SiteModel;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SiteType;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SnpModel;

public class SnpLikelihoodIterator implements VariantIteratorNode {
	/**
	 * model is shared by every node built through getParent; workingModel belongs to this node and
	 * is null until reset.
	 */
	private SnpModel model, workingModel;
	
	public SnpLikelihoodIterator(SnpModel model2) {
		model = model2;
	}

	@Override
	public void setDepth(int d) {
		// ignored
	}

	@Override
	public VariantIteratorNode getParent() {
		return new SnpLikelihoodIterator(model);
	}

	@Override
	public int getDepth() {
		return 2;
	}

	@Override
	public boolean isLeaf() {
		return true;
	}
	
	private class SnpLikelihoodHandler implements PositionCursor {
		private SiteLikelihoodAccumulator accumulator;
		
		@Override
		public void init(int a, int start, int end, byte c) {
			accumulator = new SiteLikelihoodAccumulator(workingModel);
			accumulator.initLogLikelihoods();
		}
		private void accumulateSite(PositionInfo info, int alleleIndex) {
			accumulator.accumulate(info, alleleIndex);
			// Relies on done(0) having run, which leaves accumulator.logLikelihoods holding
			// normalized posteriors; the accumulate call above does nothing outside pass 0.
			if (alleleIndex == 1) {
				int index = 0;
				SiteModel[] models = SiteLikelihoodAccumulator.siteModels(workingModel.context, info);
				for (SiteType type : workingModel.siteTypes) {
					type.addErrorCounts(accumulator.logLikelihoods[index], models, info);
					index++;
				}
			}
		}
		
		@Override
		public void handleMatch(PositionInfo info, int alleleIndex) {
			accumulateSite(info, alleleIndex);
		}
		@Override
		public void handleDelete(PositionInfo info, int alleleIndex) {
			accumulateSite(info, alleleIndex);
		}

		@Override
		public int getAlleleIndex() {
			return getDepth();
		}

		@Override
		public void done(int alleleIndex) {
			accumulator.normalizeAndCount(alleleIndex);
		}

		@Override
		public boolean isTerminal() {
			return false;
		}
	}

	@Override
	public PositionCursor getState() {
		return new SnpLikelihoodHandler();
	}

	@Override
	public void reset(int segmentLength, int refLength, boolean wantAlignments) {
		try {
			workingModel = (SnpModel)model.clone();
		} catch (CloneNotSupportedException e) {
			// Should not happen
			throw new IllegalArgumentException("Clone not supported");
		}
		workingModel.clearCounts();
	}

    public class ModelMergeResult implements IteratorResult {
    	private SnpModel model;
    	
		public ModelMergeResult(SnpModel model2) {
			model = model2;
		}

		@Override
		public void allDone() {
			SnpLikelihoodIterator.this.model.addNonBaseCounts(model);
		}
    }
	@Override
	public IteratorResult getResult() {
		// Captures the current working model; a later reset clones a new one and leaves this
		// result unchanged.
		return new ModelMergeResult(workingModel);
	}

}
