/*
 * Builds a variant track for one genome. The base builder collects the tracklets, and both finish
 * methods complete the track under the variant track type, keeping the builder's name or using the
 * one given.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

public class VariantTrackBuilderImpl extends AbstractTrackBuilder<Variant, VariantTrack, VariantTracklet> implements
		VariantTrackBuilder
{

	VariantTrackBuilderImpl(String name, Genome genome) {
		// The track object is created up front and filled through the base builder.
		super(name, new VariantTrackImpl(genome));
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder#finish()
	 */
	@Override
	public VariantTrack finish() {
		return super.finish(VariantTrackType.INSTANCE);
	}
	
	/**
	 * Finishes the track with the given name instead of the one passed to the constructor.
	 */
	public VariantTrack finish(String name) {
		return super.finish(VariantTrackType.INSTANCE, name);
	}

}
