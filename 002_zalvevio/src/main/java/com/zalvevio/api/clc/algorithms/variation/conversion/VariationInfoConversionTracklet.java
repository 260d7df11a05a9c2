/*
 * Presents one chromosome's part of a feature track as variants, without storing any converted
 * data. It keeps the source feature tracklet and the owning variant track. Each cursor request
 * wraps a new cursor over the feature tracklet in a VariationInfoConversionCursor, which turns
 * features into variants as it reads. The chromosome is taken from the feature tracklet, so both
 * cover the same sequence.
 */
package com.zalvevio.api.clc.algorithms.variation.conversion;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.concurrent.Executor;

class VariationInfoConversionTracklet extends AbstractTracklet<Variant> implements VariantTracklet
{
	private static final long serialVersionUID = 1L;
	private final FeatureTracklet featureTracklet;
	private final VariantTrack variantTrack;

	/**
	 * featureTracklet must not be null, because its chromosome is read before any field is set.
	 */
	VariationInfoConversionTracklet(FeatureTracklet featureTracklet, VariantTrack variantTrack) {
		super(featureTracklet.getChromosome());
		this.featureTracklet = featureTracklet;
		this.variantTrack = variantTrack;
	}

	@Override
	public VariantTrack getTrack() {
		return variantTrack;
	}

	@Override
	public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public TrackCursor<Variant> getCursor() {
		// Each call opens a fresh feature cursor, so cursors do not share position, and passing
		// this makes every item report this tracklet.
		return new VariationInfoConversionCursor(featureTracklet.getCursor(), this);
	}

	@Override
	public String getClassKey() {
		return "VariationInfoConversionTracklet";
	}

	@Override
	public Integer getVariantCount() {
		return null;
	}

	@Override
	protected Tracklet<Variant> createObjectInner(Activity activity) throws InterruptedException {
		// The copy is built over the same feature tracklet and track references.
		return new VariationInfoConversionTracklet(featureTracklet, variantTrack);
	}

}
