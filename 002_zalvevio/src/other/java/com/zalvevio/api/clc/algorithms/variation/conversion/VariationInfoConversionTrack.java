/*
 * Exposes a feature track of VariationInfo features as a variant track over the same genome, under
 * the same name. It stores only the feature track. Per-chromosome tracklets are built on request
 * and convert features lazily through their cursors.
 */
package com.zalvevio.api.clc.algorithms.variation.conversion;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

public class VariationInfoConversionTrack extends AbstractTrack<Variant> implements VariantTrack
{
	private static final long serialVersionUID = 1L;
	private final FeatureTrack featureTrack;	
	
	public VariationInfoConversionTrack(FeatureTrack featureTrack)
	{
		super(featureTrack.getGenome(), (TrackType) VariantTrackType.INSTANCE);
		this.featureTrack = featureTrack;
		setName(featureTrack.getName());
	}

	
	@Override
	public String getClassKey() {
		return "VariationInfoConversionTrack";
	}


	@Override
	public VariantTracklet getTracklet(Chromosome chromosome) {
		// A new tracklet is built on every call. It wraps the feature track's tracklet for that
		// chromosome and takes this track as its owner, which its getTrack returns.
		return new VariationInfoConversionTracklet(featureTrack.getTracklet(chromosome), this);
	}


	@Override
	public VariantTableModel getTableModel() {
		throw new UnsupportedOperationException();
	}

	
	@Override
	protected Track<Variant> createObjectInner(Activity activity) throws InterruptedException {
		// The copy wraps the same feature track, so it reads the same features.
		return new VariationInfoConversionTrack(featureTrack);
	}

}
