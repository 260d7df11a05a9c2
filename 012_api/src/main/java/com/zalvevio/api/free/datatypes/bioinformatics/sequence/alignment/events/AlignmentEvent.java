/*
 * Base for events about an alignment: the alignment is stored as the generic event object, and
 * getAlignment casts it back, so subclasses keep no reference of their own.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;

/**
 * Superclass of all alignment events.
 * <p/>
 */
public abstract class AlignmentEvent extends AbstractObjectEvent {

  public AlignmentEvent(Alignment alignment) {
    super(alignment);
  }

  public Alignment getAlignment() {
    return (Alignment)getObject();
  }
}
