/*
 * Scores regions against the builder's filter and returns the result as a feature track with
 * history added. The mode set on the shared builder picks the scoring routine, and call checks the
 * parameters before any work starts.
 */
package com.zalvevio.genomics.base.algo.peakshape.tools;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algo.peakshape.PKSScoreRegionBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.genomics.base.algo.peakshape.region.PKSScoreRegionTools;

final class PKSScoreRegionBuilderImpl extends PKSAbstractFilterBuilder<PKSScoreRegionBuilder> implements
		PKSScoreRegionBuilder {

	private FeatureTrack regions = null;
	/**
	 * Stays NaN until minScore is called, and it is passed unchanged to the scoring routine.
	 */
	private double minScore = Double.NaN;

	public PKSScoreRegionBuilderImpl() {
		super("Scoring regions");
	}

	@Override
	public PKSScoreRegionBuilder regions(FeatureTrack regions) {
		this.regions = regions;
		return this;
	}

	@Override
	public PKSScoreRegionBuilder minScore(double minScore) {
		this.minScore = minScore;
		return this;
	}

	@Override
	void checkParameters() {
		// Regions are checked here, before the shared checks in the superclass.
		Null.check(regions);
		super.checkParameters();
	}

	@Override
	public FeatureTrack call() throws InterruptedException {
		checkParameters();
		if (!Null.isEmpty(getActivityName())) {
			getActivity().setCurrentActivity(getActivityName());
		}
		FeatureTrack result;
		// Both fixed modes pass binSize to scoreRegionsMax, while REGION scales to nbins and
		// passes no bin size.
		switch (getMode()) {
		case FIXED_AROUND_CENTER:
		case FIXED_AROUND_MAX:
			result = PKSScoreRegionTools.scoreRegionsMax(getName(), getNbins(), getBinSize(), getInputs(), getFilter(),
					regions, minScore, getActivity());
			break;
		case REGION:
			result = PKSScoreRegionTools.scoreRegionsCenter(getName(), getNbins(), getInputs(), getFilter(), regions,
					minScore, getActivity());
			break;
		default:
			throw new IllegalStateException();
		}
		PKSCommonTools.addHistory(result, getAlgo(), getKeysToIgnore());
		return result;
	}

	@Override
	public String toString() {
		return String.format(
				"[Score region: name=%s, mode=%s, ninputs=%d, nbins=%d, binSize=%d ]",
				getName(), getMode(), getInputs().size(), getNbins(), getBinSize());
	}

	@Override
	public PKSScoreRegionBuilder getThis() {
		return this;
	}

}
