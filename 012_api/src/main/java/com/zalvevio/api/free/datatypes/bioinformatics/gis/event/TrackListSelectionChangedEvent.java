/*
 * Selection event signalling that the selection of a TrackList changed. All behaviour comes from
 * the shared base class.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.event;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;

public class TrackListSelectionChangedEvent extends
        AbstractTrackListSelectionEvent implements TrackListSelectionEvent {

	public TrackListSelectionChangedEvent(TrackList trackList){
        super(trackList);
    }
}
