/*
 * Represents an unpaired nucleotide that lies in a multi loop, while the shared
 * unpaired-nucleotide superclass stores the result value and the position. clone goes through the
 * private copy constructor, and serialization swaps the object for a matching value object in
 * writeReplace and reads it back in restoreState.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.data.bioinformatics.structure.rnasecondary.MultiLoopNucleotideRnaStructureElementValue;

/**
 * RNA structure element corresponding to an unpaired nucleotide which is part of a multi loop.
 *
 */
public final class MultiLoopNucleotideRnaStructureElement extends AbstractUnpairedNucleotideRnaStructureElement {

  private static final long serialVersionUID = -3422600237067161225L;

  public MultiLoopNucleotideRnaStructureElement(final int result, final int position) {
    super(result, position);
  }

  private MultiLoopNucleotideRnaStructureElement(final MultiLoopNucleotideRnaStructureElement multiLoopNucleotideStructureElement) {
    super(multiLoopNucleotideStructureElement);
  }

  @Override
  public Object clone() {
    return new MultiLoopNucleotideRnaStructureElement(this);
  }

  @Override
  public String toString() {
    return "Multiloop nucleotide[" + super.toString() + "]";
  }

  @Deprecated
  public MultiLoopNucleotideRnaStructureElement() {
  }

  @Deprecated
  public Object writeReplace() {
    MultiLoopNucleotideRnaStructureElementValue v = new MultiLoopNucleotideRnaStructureElementValue();
    super.writeReplace(v);
    return v;
  }

  @Deprecated
  @Override
  public void restoreState(final Object state) {
    // The state must be the value type that writeReplace builds; any other object makes this cast
    // throw ClassCastException.
    super.restoreState((MultiLoopNucleotideRnaStructureElementValue) state);
  }
}
