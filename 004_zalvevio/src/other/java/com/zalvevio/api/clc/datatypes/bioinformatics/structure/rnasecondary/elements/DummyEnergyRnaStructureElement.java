/*
 * Holds nothing but an energy value. It registers at no position in the structure arrays. Every
 * descriptive, region, probability, icon and feature-type query throws
 * UnsupportedOperationException, so only getEnergyContribution, clone and the serialization pair
 * can be called on it.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.DummyEnergyRnaStructureElementValue;

import javax.swing.Icon;

/**
 * A dummy RNA structure element which is constructed to have a particular energy.
 */
public class DummyEnergyRnaStructureElement implements AtomicRnaStructureElement, Replaceable {

  private static final long serialVersionUID = -5294256760647231947L;
  private int energy;

  /**
   * The energy is returned unchanged by getEnergyContribution.
   */
  public DummyEnergyRnaStructureElement(final int energy) {
    this.energy = energy;
  }

  private DummyEnergyRnaStructureElement(final DummyEnergyRnaStructureElement other) {
    this.energy = other.energy;
  }

  public Object clone() {
    return new DummyEnergyRnaStructureElement(this);
  }

  /**
   * With nothing written to heads, inners or structure, the element occupies no residue and cannot
   * collide with other elements.
   */
  public void addReferenceToStructureLists(RnaStructureElement[] heads,
                                           RnaStructureElement[] inners,
                                           RnaStructureElement[] structure) {
    // Intentionally empty
  }

  /**
   * This and every query method below, apart from getEnergyContribution, throw, so callers must
   * not ask this element for a description, region, probability or icon.
   */
  public String getDescription() {
    throw new UnsupportedOperationException();
  }

  public int getEnergyContribution() {
    return energy;
  }

  public String getEnergyContributionDescription() {
    throw new UnsupportedOperationException();
  }

  public String getEnergyContributionDescription(Sequence sequence) {
    throw new UnsupportedOperationException();
  }

  public String getEnergyContributionForColocation(Colocation other) {
    throw new UnsupportedOperationException();
  }

  public String getFeatureType() {
    throw new UnsupportedOperationException();
  }

  public Icon getIcon() {
    throw new UnsupportedOperationException();
  }

  public double getProbability() {
    throw new UnsupportedOperationException();
  }

  public Region getRegion() {
    throw new UnsupportedOperationException();
  }

  /************************************************
   * Replaceable methods
   ***********************************************/

  public DummyEnergyRnaStructureElement() {
    // Default constructor required for de-serialization
  }

  /**
   * Serializes only the energy, copied into a fresh value object.
   */
  public Object writeReplace() {
    DummyEnergyRnaStructureElementValue value = new DummyEnergyRnaStructureElementValue();
    value.energy = energy;
    return value;
  }

  /**
   * Throws ClassCastException for any other value type; the energy read back replaces the current
   * one.
   */
  public void restoreState(Object restoredObject) {
    DummyEnergyRnaStructureElementValue value = (DummyEnergyRnaStructureElementValue) restoredObject;
    this.energy = value.energy;
  }
}
