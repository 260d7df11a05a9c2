package com.zalvevio.api.free.datatypes.bioinformatics.gis.event;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

/**
 * An event about the selection on a track list.
 */
public interface TrackListSelectionEvent extends ObjectEvent {

	/**
	 * The track list whose selection the event is about.
	 */
	public TrackList getTrackList();
}
