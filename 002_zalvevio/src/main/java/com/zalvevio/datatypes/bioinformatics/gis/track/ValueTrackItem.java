/*
 * Holds one amino acid sequence as a track item whose span is the sequence's own start and end.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

/**
 * A track item containing a simple value
 */
class ValueTrackItem implements TrackItem<AminoAcidSequence> {

	final AminoAcidSequence value;
	final TrackItemFactory factory;

	ValueTrackItem(TrackItemFactory factory, AminoAcidSequence value) {
		this.factory = factory;
		this.value = value;
	}
	
	/**
	 * Reaches the tracklet through the factory, so all items from one factory report the same
	 * tracklet.
	 */
	public Tracklet<AminoAcidSequence> getTracklet() {
		return factory.tracklet;
	}

	@Override
	public int getStart() {
		// Start and end come straight from the wrapped sequence, so the item's span always matches
		// the sequence's coordinates.
		return value.getStart();
	}
	
	@Override
	public int getEnd() {
		return value.getEnd();
	}
	
	@Override
	public AminoAcidSequence get() {
		return value;
	}
	
}
