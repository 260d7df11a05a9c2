/*
 * Acts as an atomic element that contributes only a preset energy. The energy getter and clone
 * work, addReferenceToStructureLists does nothing so no positions are taken, and the other queries
 * throw UnsupportedOperationException. Persistence copies the single energy field to and from a
 * value object.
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
 * Element with a preset energy contribution.
 */
public class DummyEnergyRnaStructureElement
implements AtomicRnaStructureElement, Replaceable
{

  private static final long serialVersionUID = -5294256760647231947L;
  
  /**
   * The only state; it is not final, so restoreState can set it after the no-argument constructor.
   */
  private int energy;

  public DummyEnergyRnaStructureElement(int energy) {
    this.energy = energy;
  }

  /**
   * Used by clone to copy the energy into a new instance.
   */
  private DummyEnergyRnaStructureElement(DummyEnergyRnaStructureElement  other) {
    this.energy = other.energy;
  }

  @Override
  public Object clone() {
    return new DummyEnergyRnaStructureElement(this);
  }

  @Override
  public void addReferenceToStructureLists(RnaStructureElement located[], RnaStructureElement located5p[], RnaStructureElement located3p[]) {
    // doesn't matter
  }

  @Override
  public String getDescription() {
    // This and the other throwing methods below mean callers may only ask this element for its
    // energy.
    throw new UnsupportedOperationException();
  }


  @Override
  public int getEnergyContribution() {
    return this.energy;
  }

  public String getEnergyContributionDescription() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getEnergyContributionDescription(Sequence sequence) {
    throw new UnsupportedOperationException();
  }

  public String getEnergyContributionForColocation(Colocation location) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getFeatureType() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Icon getIcon() {
    throw new UnsupportedOperationException();
  }

  @Override
  public double getProbability() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Region getRegion() {
    throw new UnsupportedOperationException();
  }

  @Deprecated
  public DummyEnergyRnaStructureElement() {
    // For persistence
  }

  @Deprecated
  public Object writeReplace() {
    DummyEnergyRnaStructureElementValue result = new DummyEnergyRnaStructureElementValue();
    // The energy is the whole persisted state.
    result.energy = this.energy;
    return result;
  }

  @Deprecated
  public void restoreState(Object object) {
    // Throws ClassCastException if the object is not the matching value type.
    this.energy = ((DummyEnergyRnaStructureElementValue)object).energy;
  }

}
