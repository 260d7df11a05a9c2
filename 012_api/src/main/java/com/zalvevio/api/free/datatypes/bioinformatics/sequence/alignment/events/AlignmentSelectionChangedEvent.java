package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.SelectionEvent;

/**
 * Event indicating that the selection of an alignment has been changed.
 * <p/>
 */
public final class AlignmentSelectionChangedEvent extends AlignmentEvent implements SelectionEvent {

  public AlignmentSelectionChangedEvent(Alignment alignment) {
    super(alignment);
  }

  /**
   * Only events on the same alignment instance are merged; identity, not equality, is compared.
   */
  public boolean join(ObjectEvent event) {
    if (event instanceof AlignmentSelectionChangedEvent &&
        ((AlignmentEvent)event).getAlignment() == getAlignment()) {
      // These events carry no data beyond the alignment, so merging any number of them loses
      // nothing.
      return true; // all selection change events are joined
    }
    return false;
  }
}
