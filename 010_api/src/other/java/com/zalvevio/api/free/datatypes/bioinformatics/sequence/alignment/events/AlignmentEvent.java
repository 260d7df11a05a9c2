package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;

/**
 * Abstract superclass of events that originate from alignments.
 */
public abstract class AlignmentEvent extends AbstractObjectEvent {

    // -- Constructor ---------------------------------------------------------

    /**
     * Constructor of AlignmentEvent.
     * @param src The source object.
     */
    public AlignmentEvent(Alignment src) {
        super(src);
    }

    // -- Public methods ------------------------------------------------------

    /** @return This event's source object. */
    public Alignment getAlignment() {
        return (Alignment)getObject();
    }

}
