package com.zalvevio.api.free.datatypes.bioinformatics.sequence.event;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

/**
 * <code>SequenceCenterSelectionEvent</code> is an event that indicates some change has been made to a related Sequence's CenterSelection. Note that
 * the exact region that was changed is not stored inside the event.
 */
public final class SequenceCenterSelectionEvent extends SequenceEvent {
    /**
     * Constructs a <code>SequenceCenterSelectionEvent</code> for the specified <code>Sequence</code>.
     *
     * @param s  the sequence
     */
    public SequenceCenterSelectionEvent(Sequence s) {
        super(s);
    }

    public boolean join(ObjectEvent o) {
        if (!(o instanceof SequenceCenterSelectionEvent)) return false;
        SequenceCenterSelectionEvent e = (SequenceCenterSelectionEvent) o;
        return e.getSequence() == getSequence();
    }
}
