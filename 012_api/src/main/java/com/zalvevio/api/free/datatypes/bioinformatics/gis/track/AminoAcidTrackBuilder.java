package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;

/**
 * Builder for adding amino acid tracklets to a track and returning the completed track.
 */
public interface AminoAcidTrackBuilder extends TrackBuilder<AminoAcidSequence, AminoAcidTrack, AminoAcidTracklet> {
	/**
	 * Finish building and return the completed track.
	 *
	 * @return the completed track.
	 */
	AminoAcidTrack finish();
}
