/*
 * Base for selection events about one TrackList. The list is stored as the event object. join
 * merges two events only when the other is also a selection event of exactly the same class and
 * refers to the identical list instance.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.event;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

public abstract class AbstractTrackListSelectionEvent extends AbstractObjectEvent implements
        TrackListSelectionEvent {

    public AbstractTrackListSelectionEvent(TrackList trackList){
        super(trackList);
    }

    public TrackList getTrackList(){
        return (TrackList) getObject();
    }

    public boolean join(ObjectEvent event){
        if(!(event instanceof AbstractTrackListSelectionEvent))
            return false;
        return getClass()==event.getClass()
                && getObject()==event.getObject();
    }
    
}
