package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;

/**
 * A single cytoband data point in a GIS.
 */
public interface BandTracklet extends Tracklet<Cytoband> {
	/**
	 * Return the track containing this tracklet.
	 *
	 * @return the track containing this tracklet.
	 */
	@Override
	BandTrack getTrack();
}
