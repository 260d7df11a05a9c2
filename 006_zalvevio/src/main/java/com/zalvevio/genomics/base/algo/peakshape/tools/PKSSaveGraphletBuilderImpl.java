/*
 * Builds one graphlet track per input type by scoring the given regions with the builder's inputs.
 * The setters fill the fields, and call first runs checkParameters, which fills in defaults, and
 * then walks the types. Each type is handed a consecutive run of inputs and a share of the
 * activity. Each finished track gets history added and is returned in type order.
 */
package com.zalvevio.genomics.base.algo.peakshape.tools;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInput;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputType;
import com.zalvevio.api.clc.algo.peakshape.PKSSaveGraphletBuilder;
import com.zalvevio.api.clc.algo.peakshape.PKSTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrackBuilder;
import com.zalvevio.genomics.base.algo.peakshape.region.PKSRegionTools;
import com.zalvevio.genomics.base.algo.peakshape.region.ProfileGraphletCallback;

import java.util.List;

public class PKSSaveGraphletBuilderImpl extends PKSAbstractFilterBuilder<PKSSaveGraphletBuilder> implements PKSSaveGraphletBuilder {

	/**
	 * When left null, checkParameters fills in one GRAPH_TRACK per input.
	 */
	private List<PKSBoundedInputType> types = null;
	private FeatureTrack regions = null;
	private PKSTools.Mode mode = null;
	private int nbins = 0;
	private int binSize = 0;

	public PKSSaveGraphletBuilderImpl() {
		super("Saving graphlet");
	}

	@Override
	public PKSSaveGraphletBuilder getThis() {
		return this;
	}

	/**
	 * Selects REGION mode, in which binSize is not needed.
	 */
	@Override
	public PKSSaveGraphletBuilder extractResize(int nbins) {
		this.nbins = nbins;
		this.mode = PKSTools.Mode.REGION;
		return this;
	}

	/**
	 * Selects FIXED_AROUND_CENTER mode, which needs a nonzero binSize.
	 */
	@Override
	public PKSSaveGraphletBuilder extractAroundCenter(int nbins, int binSize) {
		this.nbins = nbins;
		this.binSize = binSize;
		this.mode = PKSTools.Mode.FIXED_AROUND_CENTER;
		return this;
	}

	@Override
	public PKSSaveGraphletBuilder input(List<PKSBoundedInput> inputs, List<PKSBoundedInputType> types) {
		super.input(inputs);
		this.types = types;
		return this;
	}

	@Override
	int getNbins() {
		return nbins;
	}

	@Override
	PKSTools.Mode getMode() {
		return mode;
	}

	@Override
	int getBinSize() {
		return binSize;
	}

	@Override
	public PKSSaveGraphletBuilder regions(FeatureTrack regions) {
		this.regions = regions;
		return this;
	}

	@Override
	void checkParameters() {
		Null.check(regions, mode);
		// nbins must be positive, and outside REGION mode binSize must be nonzero.
		if (nbins <= 0)
			throw new IllegalStateException();
		if (!PKSTools.Mode.REGION.equals(mode) && binSize == 0)
			throw new IllegalStateException();
		// A NullActivity default lets call use getActivity without null checks.
		if (getActivity() == null) {
			activity(NullActivity.INSTANCE);
		}
		if (types == null) {
			types = CreateList.of();
			for (int i = 0; i < getInputs().size(); i++) {
				types.add(KnownBoundedInputType.GRAPH_TRACK);
			}
		}
	}

	@Override
	public List<GraphletTrack> call() throws InterruptedException {
		checkParameters();
		if (!Null.isEmpty(getActivityName()))
			getActivity().setCurrentActivity(getActivityName());
		TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
		Genome genome = regions.getGenome();
		List<GraphletTrack> result = CreateList.of();
		// idx is the first input of the current type's group, and each type consumes getOutputSize
		// inputs, so three types of output size 1 start their groups at 0, 1 and 2.
		int idx = 0;
		for (PKSBoundedInputType t : types) {
			// The track is named after the first input of its group.
			String name = getInputs().get(idx).getName();
			GraphletTrackBuilder gtb = trackFactory.createGraphletTrackBuilder(getName() + " - " + name, genome);
			ProfileGraphletCallback callback = new ProfileGraphletCallback(gtb, t, getNbins());
			// The output sizes must sum to no more than the number of inputs, or subList throws
			// IndexOutOfBoundsException; each type gets 1/types.size() of the activity progress.
			PKSRegionTools.scoreRegions(getInputs().subList(idx, idx + t.getOutputSize()), regions, callback,
					getActivity().getChildActivity(1d / types.size())
			);
			GraphletTrack gt = gtb.finish();
			PKSCommonTools.addHistory(gt, getAlgo(), getKeysToIgnore());
			result.add(gt);
			idx += t.getOutputSize();
		}
		return result;
	}
}
