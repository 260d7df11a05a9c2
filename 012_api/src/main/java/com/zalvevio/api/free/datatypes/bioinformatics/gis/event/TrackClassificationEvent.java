/*
 * Event about a change to one track, which it stores as the event object and returns through
 * getTrack. Two such events join only when they concern the same track.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.event;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

public class TrackClassificationEvent extends AbstractObjectEvent {

    public TrackClassificationEvent(Track<?> track) {
        super(track);
    }

    public Track<?> getTrack() {
        return (Track<?>) getObject();
    }

    @Override
    public boolean join(ObjectEvent other) {
        // Identity check: an equal but distinct track instance, or an event of another runtime
        // class, keeps the events separate.
        return getClass() == other.getClass() && getObject() == other.getObject();
    }
}
