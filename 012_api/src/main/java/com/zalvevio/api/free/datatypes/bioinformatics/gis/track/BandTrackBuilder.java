package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;

/**
 * Builder for adding cytoband tracklets to a track and returning the completed track.
 */
public interface BandTrackBuilder extends TrackBuilder<Cytoband, BandTrack, BandTracklet> {
	/**
	 * Finish building and return the completed track.
	 *
	 * @return the completed track.
	 */
	BandTrack finish();
}
