/*
 * Selection event about the centre of a TrackList. All behaviour comes from the shared selection
 * base class.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.event;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;

public class TrackListCenterSelectionEvent extends
        AbstractTrackListSelectionEvent implements TrackListSelectionEvent {

	public TrackListCenterSelectionEvent(TrackList trackList) {
		super(trackList);
	}

}
