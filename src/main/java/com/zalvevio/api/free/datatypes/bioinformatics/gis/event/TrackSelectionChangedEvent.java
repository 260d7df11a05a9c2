package com.zalvevio.api.free.datatypes.bioinformatics.gis.event;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

/**
 * The selection on a track has changed.
 */
public class TrackSelectionChangedEvent extends AbstractTrackSelectionEvent {

	public TrackSelectionChangedEvent(Track<?> track) {
		super(track);
	}
}
