package com.zalvevio.api.free.datatypes.bioinformatics.sequence.event;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

/**
 * <code>SequenceResiduesReplacedEvent</code> is an event that specifies that residues have been replaced within in the
 * sequence.
 */
public final class SequenceResiduesReplacedEvent extends SequenceEvent {
    private int start, oldEnd, newEnd;

    /**
     * @param sequence     The sequence for which the residues have been replaced
     * @param start        Start position of the replaced sequence range
     * @param endOldRegion End position of the replaced sequence range
     * @param endNewRegion End position of new region (In a point mutation this will be the same as endOldRegion)
     */
    public SequenceResiduesReplacedEvent(Sequence sequence, int start, int endOldRegion, int endNewRegion) {
        super(sequence);
        this.start = start;
        this.oldEnd = endOldRegion;
        this.newEnd = endNewRegion;
    }

    /**
     * @return Start position of the replaced sequence range
     */
    public int getStart() {
        return start;
    }

    /**
     * @return End position of the replaced sequence range
     */
    public int getOldEnd() {
        return oldEnd;
    }

    /**
     * @return End position of the new sequence range
     */
    public int getNewEnd() {
        return newEnd;
    }

    public boolean join(ObjectEvent o) {
        return false;
    }
}
