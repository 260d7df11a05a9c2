/*
 * Wraps each amino acid sequence in a new ValueTrackItem that keeps this factory, so every item it
 * makes points back to the same tracklet.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;

/**
 * Simple generator of track items for {@link ValueTrackItem}s
 */
class TrackItemFactory implements TrackItemWrappers.ItemWrapper<AminoAcidSequence> {

	/**
	 * Shared by all items this factory creates.
	 */
	final AminoAcidFeatureContainerTracklet tracklet;

	TrackItemFactory(AminoAcidFeatureContainerTracklet tracklet) {
		this.tracklet = tracklet;
	}

	@Override
	public TrackItem<AminoAcidSequence> wrap(AminoAcidSequence value) {
		return new ValueTrackItem(this, value);
	}

}
