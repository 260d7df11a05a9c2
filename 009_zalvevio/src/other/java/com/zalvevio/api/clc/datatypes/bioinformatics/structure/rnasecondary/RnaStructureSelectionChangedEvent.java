package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

/**
 * <code>RnaStructureSelectionChangedEvent</code> is a light weight event used to
 * notify about selection changes in an RNA structure.
 *
 */
public final class RnaStructureSelectionChangedEvent extends SequenceEvent {

  public RnaStructureSelectionChangedEvent(Sequence seq) {
    super(seq);
  }

  /**
   * Join the new event with the previous event, if possible.
   *
   * @param newEvent the newest RnaStructureSelectionChangedEvent
   * @return true if the new event is a selection change event for the same sequence
   */
  public boolean join(ObjectEvent newEvent) {
    if (!(newEvent instanceof RnaStructureSelectionChangedEvent)) return false;
    return ((RnaStructureSelectionChangedEvent)newEvent).getSequence() == getSequence();
  }
}
