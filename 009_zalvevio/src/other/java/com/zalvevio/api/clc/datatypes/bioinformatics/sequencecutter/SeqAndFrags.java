/*
 * Bundles a sequence's name, id and length with a list of its fragments; writeReplace copies the
 * four public fields into a new SeqAndFragsValue and restoreState copies them back.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.SeqAndFragsValue;

import java.io.ObjectStreamException;
import java.util.List;

public class SeqAndFrags implements Replaceable {

  public String sequenceName;
  public String sequenceId;
  public int sequenceLength;
  public List fragments;

  public SeqAndFrags() {
  }

  /**
   * Without a sequence, name and id become empty strings and length -1.
   */
  public SeqAndFrags(List fragments) {
    this.sequenceName = "";
    this.sequenceId = "";
    this.sequenceLength = -1;
    this.fragments = fragments;
  }

  /**
   * Name, id and length are read once, so later changes to seq are not reflected.
   */
  public SeqAndFrags(Sequence seq, List fragments) {
    this.sequenceName = seq.getName();
    this.sequenceId = seq.getId();
    this.sequenceLength = seq.getLength();
    this.fragments = fragments;
  }

  private static final long serialVersionUID = 7347966720800606136L;

  /**
   * Throws ClassCastException unless state is a SeqAndFragsValue.
   */
  public void restoreState(Object state) throws ObjectStreamException {
    SeqAndFragsValue value = (SeqAndFragsValue)state;
    sequenceName = value.sequenceName;
    sequenceId = value.sequenceId;
    sequenceLength = value.sequenceLength;
    fragments = value.fragments;
  }

  public Object writeReplace() throws ObjectStreamException {
    SeqAndFragsValue value = new SeqAndFragsValue();
    value.sequenceName = sequenceName;
    value.sequenceId = sequenceId;
    value.sequenceLength = sequenceLength;
    // The fragments list is shared by reference, not copied.
    value.fragments = fragments;
    return value;
  }

}
