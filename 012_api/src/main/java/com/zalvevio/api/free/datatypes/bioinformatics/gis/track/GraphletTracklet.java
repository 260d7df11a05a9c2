/*
 * Tracklet of graphlets that reports their count and returns its track typed as a graphlet track.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;

public interface GraphletTracklet extends Tracklet<Graphlet> {
	
	public int getGraphletCount();
	
	@Override
	public GraphletTrack getTrack();
	

}
