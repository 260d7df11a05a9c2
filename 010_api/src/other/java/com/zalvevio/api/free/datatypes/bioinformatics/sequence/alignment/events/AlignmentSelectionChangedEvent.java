package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.SelectionEvent;

/**
 * Event signalling that an alignment's selection has changed.
 */
public final class AlignmentSelectionChangedEvent extends AlignmentEvent implements SelectionEvent {

    // -- Constructor ---------------------------------------------------------

    /**
     * Constructor of AlignmentSelectionChangedEvent.
     * @param src The alignment where the selection changed.
     */
    public AlignmentSelectionChangedEvent(Alignment src) {
        super(src);
    }

    // -- Public methods ------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public boolean join(ObjectEvent event) {
        boolean p = event instanceof AlignmentSelectionChangedEvent &&
                ((AlignmentSelectionChangedEvent)event).getAlignment() == getAlignment();
        return p;
    }

}
