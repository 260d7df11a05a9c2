package com.zalvevio.api.free.datatypes.bioinformatics.sequence.event;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;

/**
 * Superclass for all <code>Sequence</code><code>ObjectEvent</code>s.
 */
public abstract class SequenceEvent extends AbstractObjectEvent {
    /**
     * Creates a new <code>SequenceEvent</code> for the specified <code>Sequence</code>.
     * @param s  the sequence
     */
    public SequenceEvent(Sequence s) {
        super(s);
    }

    /**
     * Returns the sequence to which this event is related.
     *
     * @return  the sequence
     */
    public Sequence getSequence() {
        return (Sequence) getObject();
    }
}
