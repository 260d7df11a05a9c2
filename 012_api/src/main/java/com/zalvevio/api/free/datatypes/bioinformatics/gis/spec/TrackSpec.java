/*
 * Specifications that test whether a given track satisfies them, each carrying a readable
 * description.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.spec;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

public interface TrackSpec {

	/**
	 * A single shared instance described as "Any track".
	 */
	public static final TrackSpec ANY = new AndTrackSpec("Any track");
	
	public String getDescription();

	public boolean isSatisfied(Track<?> track);

}
