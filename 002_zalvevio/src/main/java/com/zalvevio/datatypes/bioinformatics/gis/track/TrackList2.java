/*
 * Declares an ordered list of tracks with lookup by track, insertion at a position that reports
 * success, and a size.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.List;

public interface TrackList2 {

	List<Track<?>> getTracks();

	int size();

	boolean insertTrack(Track<?> track, int at);

	boolean containsTrack(Track<?> track);

	int indexOfTrack(Track<?> track);

}
