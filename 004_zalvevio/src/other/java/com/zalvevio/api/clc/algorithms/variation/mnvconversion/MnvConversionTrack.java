/*
 * Variant track that wraps another variant track, taking its genome and name, and serves
 * per-chromosome tracklets built as MnvConversionTracklet around the original's tracklets. The
 * table model and the track-list selection listener methods are not supported and throw
 * UnsupportedOperationException. Copies made through createObjectInner wrap the same original
 * track.
 */
package com.zalvevio.api.clc.algorithms.variation.mnvconversion;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.function.Consumer;

public class MnvConversionTrack extends AbstractTrack<Variant> implements VariantTrack {

	private static final long serialVersionUID = 1L;
	private final VariantTrack originalTrack;

	public MnvConversionTrack(VariantTrack originalTrack) {
		// The genome is read from the wrapped track, so a null originalTrack fails here with
		// NullPointerException.
		super(originalTrack.getGenome(), VariantTrackType.INSTANCE);
		this.originalTrack = originalTrack;
		this.setName(originalTrack.getName());
	}

	@Override
	public String getTypeName() {
		return "MNV Conversion Track";
	}

	@Override
	public String getClassKey() {
		return "MnvConversionTrack";
	}

	@Override
	public VariantTracklet getTracklet(Chromosome chromosome) {
		// A new wrapper tracklet is built on every call, with this track as its second argument;
		// nothing is cached.
		return new MnvConversionTracklet(originalTrack.getTracklet(chromosome), this);
	}

	@Override
	public VariantTableModel getTableModel() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected Track<Variant> createObjectInner(Activity activity) throws InterruptedException {
		// The copy holds the same originalTrack reference, not a copy of the wrapped track.
		return new MnvConversionTrack(originalTrack);
	}
	
	public void addTrackListSelectionListener(Consumer<TrackListSelectionEvent> listener) {
		throw new UnsupportedOperationException();
	}
	
	public void removeTrackListSelectionListener(Consumer<TrackListSelectionEvent> listener) {
		throw new UnsupportedOperationException();
	}
}
