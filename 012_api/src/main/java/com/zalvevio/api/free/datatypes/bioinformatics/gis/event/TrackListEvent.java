/*
 * Event carrying a TrackList as its object. join merges two events only when both have exactly the
 * same class and the identical list.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.event;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

public class TrackListEvent extends AbstractObjectEvent {

	public TrackListEvent(TrackList trackList) {
		super(trackList);
	}

	public TrackList getTrackList() {
		return (TrackList) getObject();
	}

	/**
	 * Calls event.getClass() directly, so a null event throws.
	 */
	public boolean join(ObjectEvent event) {
		return getClass() == event.getClass() && getObject() == event.getObject();
	}
    
}
