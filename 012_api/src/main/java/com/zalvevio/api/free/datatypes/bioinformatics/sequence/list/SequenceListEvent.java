/*
 * Abstract base for events about a sequence list, which hands that list to the generic
 * object-event superclass constructor.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.list;

import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;

public abstract class SequenceListEvent extends AbstractObjectEvent {

  public SequenceListEvent(SequenceList sl) {
    super(sl);
  }

}
