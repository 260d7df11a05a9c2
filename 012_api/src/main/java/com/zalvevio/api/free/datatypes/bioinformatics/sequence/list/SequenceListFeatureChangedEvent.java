/*
 * Event raised for a sequence list whose features changed; it is a list event and a sequence
 * feature event, and it merges with matching pending events through join.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.list;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

public final class SequenceListFeatureChangedEvent extends SequenceListEvent implements SequenceFeatureEvent {
    /**
     * Creates a new SequenceListFeatureChangedEvent.
     */
    public SequenceListFeatureChangedEvent(SequenceList sequenceList) {
        super(sequenceList);
    }
    
    public boolean join(ObjectEvent event) {
        // Joins only with another event of this class for the very same list object (compared with
        // ==), so an equal but distinct list stays a separate event.
        return (event instanceof SequenceListFeatureChangedEvent && event.getObject() == this.getObject());
    }
}
