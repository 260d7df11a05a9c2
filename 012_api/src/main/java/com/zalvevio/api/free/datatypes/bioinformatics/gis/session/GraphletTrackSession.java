package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;

public interface GraphletTrackSession extends TrackSession<Iterable<Graphlet>> {
	/**
	 * Returns the format string for the value of a graphlet.
	 * @return String with format.
	 */
	public String getValueFormatString();
}
