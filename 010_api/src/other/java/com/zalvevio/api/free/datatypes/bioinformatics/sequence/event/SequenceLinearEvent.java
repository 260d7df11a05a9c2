package com.zalvevio.api.free.datatypes.bioinformatics.sequence.event;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

/**
 * <code>SequenceLinearEvent</code> is an event that indicates a change in the linearity of a circular sequence. When a
 * sequence linearity changes from circular to linear, a sequence is linearized. When a sequence linearity changes from
 * linear to circular, a sequence is circularized.
 */
public final class SequenceLinearEvent extends SequenceEvent {
    /**
     * Constructs <code>SequenceLinearEvent</code> for the specified <code>Sequence</code>.
     *
     * @param s  the sequence
     */
    public SequenceLinearEvent(Sequence s) {
        super(s);
    }

    public boolean join(ObjectEvent o) {
        if (!(o instanceof SequenceLinearEvent)) return false;
        SequenceLinearEvent e = (SequenceLinearEvent)o;
        return e.getSequence() == getSequence();
    }
}
