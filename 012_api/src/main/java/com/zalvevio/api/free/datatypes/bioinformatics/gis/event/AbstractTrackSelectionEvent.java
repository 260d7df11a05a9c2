package com.zalvevio.api.free.datatypes.bioinformatics.gis.event;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

/**
 * An abstract implementation of the {@link TrackSelectionEvent} interface.
 */
public abstract class AbstractTrackSelectionEvent extends AbstractObjectEvent
        implements TrackSelectionEvent {

    /**
     * Creates an instance with the specified track.
     *
     * @param track
     *            the track whose selection has changed
     */
    public AbstractTrackSelectionEvent(Track<?> track) {
        super(track);
    }

    @Override
    public Track<?> getTrack() {
        return (Track<?>) getObject();
    }

    @Override
    public boolean join(ObjectEvent event) {
        if (!(event instanceof AbstractTrackSelectionEvent)) {
            return false;
        }

        // Events join only if they are of the exact same subclass and refer to the same track
        // instance. The track is compared by identity, not equals.
        return getClass() == event.getClass() && getObject() == event.getObject();
    }
}
