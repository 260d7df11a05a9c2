package com.zalvevio.api.free.datatypes.bioinformatics.gis.event;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

/**
 * An event about the selection on a track.
 */
public interface TrackSelectionEvent extends ObjectEvent {

	/**
	 * The track whose selection the event is about.
	 */
	public Track<?> getTrack();
}
