/*
 * Signals that the RNA structure selection changed on a sequence; join merges two such events when
 * both refer to the same Sequence instance.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

public final class RnaStructureSelectionChangedEvent extends SequenceEvent
{
    public RnaStructureSelectionChangedEvent(Sequence sequence)
    {
        super(sequence);
    }

    public boolean join(ObjectEvent evt)
    {
        if (!(evt instanceof RnaStructureSelectionChangedEvent))
        {
            return false;
        }
        RnaStructureSelectionChangedEvent event = (RnaStructureSelectionChangedEvent) evt;
        // Uses reference identity rather than equals, so equal but distinct sequences do not join.
        return event.getSequence() == getSequence();
    }
}
