package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.data.bioinformatics.structure.rnasecondary.NonstructuralNucleotideRnaStructureElementValue;

/**
 * RNA structure element corresponding to a nucleotide which is not receiving energy from the RNA structure. It may be
 * either a terminal nucleotide in a stem or any nucleotide preceding the first bifurcation in the connected component
 * of RNA structure to which it belongs (if there is such a bifurcation - otherwise all nucleotides must either be
 * terminal or internal in connected components consisting exclusively of terminal unpaired nucleotides).
 *
 */
public final class NonstructuralNucleotideRnaStructureElement extends AbstractUnpairedNucleotideRnaStructureElement {

  private static final long serialVersionUID = -5497368464894370972L;

  public NonstructuralNucleotideRnaStructureElement(final int position) {
    // The energy contribution is fixed at 0, because this nucleotide receives no energy from the
    // structure.
    super(0, position);
  }

  /**
   * Copy constructor used by clone.
   */
  private NonstructuralNucleotideRnaStructureElement(
      final NonstructuralNucleotideRnaStructureElement NonstructuralNucleotideRnaStructureElement) {
    super(NonstructuralNucleotideRnaStructureElement);
  }

  @Override
  public Object clone() {
    return new NonstructuralNucleotideRnaStructureElement(this);
  }

  @Override
  public String toString() {
    return "Non-structural nucleotide[" + super.toString() + "]";
  }

  /**
   * Deprecated no-argument constructor, kept for state restoration.
   */
  @Deprecated
  public NonstructuralNucleotideRnaStructureElement() {
  }

  @Deprecated
  public Object writeReplace() {
    NonstructuralNucleotideRnaStructureElementValue v = new NonstructuralNucleotideRnaStructureElementValue();
    super.writeReplace(v);
    return v;
  }

  @Deprecated
  @Override
  public void restoreState(final Object state) {
    // Any state of a different type causes a ClassCastException.
    super.restoreState((NonstructuralNucleotideRnaStructureElementValue) state);
  }
}
