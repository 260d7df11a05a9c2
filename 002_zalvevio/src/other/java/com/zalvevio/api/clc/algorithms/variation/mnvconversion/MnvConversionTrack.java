/*
 * Wraps an existing variant track so that each per-chromosome tracklet it hands out is an
 * MnvConversionTracklet over the original's tracklet for that chromosome. Genome and name are
 * taken from the original at construction, and the track type is always VariantTrackType.INSTANCE.
 */
package com.zalvevio.api.clc.algorithms.variation.mnvconversion;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

public class MnvConversionTrack extends AbstractTrack<Variant> implements VariantTrack {
	private static final long serialVersionUID = 1L;
	private final VariantTrack originalTrack;

	public MnvConversionTrack(VariantTrack originalTrack) {
		super(originalTrack.getGenome(), VariantTrackType.INSTANCE);
		this.originalTrack = originalTrack;
		// The name is copied once here; renaming the original later does not change this track's
		// name.
		setName(this.originalTrack.getName());
	}

	@Override
	public String getClassKey() {
		return "MnvConversionTrack";
	}

	@Override
	public VariantTracklet getTracklet(Chromosome chromosome) {
		// Passing this as the track makes each returned tracklet report this wrapper from
		// getTrack, not the original track.
		return new MnvConversionTracklet(originalTrack.getTracklet(chromosome), this);
	}

	@Override
	/**
	 * Always throws exception!!
	 */
	public VariantTableModel getTableModel() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The copy wraps the same original track object.
	 */
	@Override
	protected Track<Variant> createObjectInner(Activity activity) throws InterruptedException {
		return new MnvConversionTrack(originalTrack);
	}

}
