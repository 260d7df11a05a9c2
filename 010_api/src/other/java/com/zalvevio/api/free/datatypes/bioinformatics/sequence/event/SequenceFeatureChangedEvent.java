package com.zalvevio.api.free.datatypes.bioinformatics.sequence.event;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

/**
 * <code>SequenceFeatureChangedEvent</code> is an event that indicates a change in a sequence's features.
 */
public final class SequenceFeatureChangedEvent extends SequenceEvent implements SequenceFeatureEvent {
    /**
     * Constructs a <code>SequenceFeatureChangedEvent</code> for the specified Sequence.
     *
     * @param sequence  the sequence
     */
    public SequenceFeatureChangedEvent(Sequence sequence) {
        super(sequence);
    }

    public boolean join(ObjectEvent o) {
        return o instanceof SequenceFeatureChangedEvent && o.getObject() == getObject();
    }
}
