/*
 * Specializes the default region selection for a Sequence. Its two notification hooks become
 * events fired on the selected sequence itself, and the length it reports is the sequence's own
 * length.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;

public final class SequenceSelection extends DefaultRegionSelection<Sequence> {

  public SequenceSelection(Sequence sequence) {
    super(sequence);
  }

  public Sequence getSequence() {
    return getObject();
  }

  @Override
  public void fireSelectionChanged() {
    // Each call creates a fresh event that carries the same sequence it is fired on.
    getObject().fireEvent(new SequenceSelectionChangedEvent(getObject()));
  }
  
  @Override
  public void fireHighlightEvent() {
    getObject().fireEvent(new SequenceCenterSelectionEvent(getObject()));
  }
  
  protected int getLength(Sequence obj) {
    return obj.getLength();
  }
  
}
