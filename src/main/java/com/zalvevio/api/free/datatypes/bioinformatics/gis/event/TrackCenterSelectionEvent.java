package com.zalvevio.api.free.datatypes.bioinformatics.gis.event;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

/**
 * The view of a track should center on its selection.
 */
public class TrackCenterSelectionEvent extends AbstractTrackSelectionEvent {

	public TrackCenterSelectionEvent(Track<?> track) {
		super(track);
	}
}
