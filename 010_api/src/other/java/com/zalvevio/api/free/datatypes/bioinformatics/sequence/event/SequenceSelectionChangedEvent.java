package com.zalvevio.api.free.datatypes.bioinformatics.sequence.event;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.SelectionEvent;

/**
 * <code>SequenceSelectionChangedEvent</code> is an event that indicates that the Selection of a related Sequence has
 * been changed.
 */
public final class SequenceSelectionChangedEvent extends SequenceEvent implements SelectionEvent {
    /**
     * Constructs a <code>SequenceSelectionChangedEvent</code> from the specified Sequence.
     *
     * @param s  the sequence
     */
    public SequenceSelectionChangedEvent(Sequence s) {
        super(s);
    }

    public boolean join(ObjectEvent o) {
        if (!(o instanceof SequenceSelectionChangedEvent)) return false;
        SequenceSelectionChangedEvent e = (SequenceSelectionChangedEvent) o;
        return e.getSequence() == getSequence();
    }

}
