/*
 * Models one pairing between two residue positions. The positions are stored in the order given
 * and read back either as given (start/end) or as smaller/larger (first/last). The smaller/larger
 * view drives the region, the registration into the structure arrays, equals and hashCode, so a
 * pair built as (10, 3) equals one built as (3, 10). The superclass energy contribution is fixed
 * at 0. Instead, the element carries the energy of the structure the pair closes, which appears in
 * the description and passes through writeReplace and restoreState. Colocated elements go to a
 * support object, and the latest multi-loop decorator or multi-loop helix among them is
 * remembered.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.BasePairRnaStructureElementValue;

import java.util.List;

import javax.swing.Icon;

/**
 * An RNA structure element that describes a base pair.
 */
public final class BasePairRnaStructureElement extends AbstractRnaStructureElement
                                               implements AtomicRnaStructureElement, Colocation {

  private static final long serialVersionUID = 291717911196982308L;

  /**
   * The energy of the structure which is closed by this base pair.
   */
  private int energyOfStructureClosedByBasePair;
  /**
   * Transient, like the two references below, so colocations are not part of the serialized state;
   * writeReplace copies only the superclass fields and the enclosed energy.
   */
  private final transient ColocationSupport colocationSupport = new ColocationSupport(this);
  /**
   * Set only by addColocatedElement and null until a matching element is added.
   */
  private transient MultiLoopMinimumRnaStructureElementDecorator openedMultiLoop;
  private transient MultiLoopBasePairRnaStructureElement openedHelix;


  public BasePairRnaStructureElement(final int energyOfStructureClosedByBasePair, final int pos1, final int pos2) {
    // The energy contribution passed up is always 0, and the positions keep the caller's order, so
    // pos1 is the start and pos2 is the end even when pos1 is larger.
    super(0, new int[] { pos1, pos2 });
    this.energyOfStructureClosedByBasePair = energyOfStructureClosedByBasePair;
  }

  /**
   * Copies the superclass state and the enclosed energy only; the copy gets its own new colocation
   * support from the field initializer, and both opened references start as null.
   */
  private BasePairRnaStructureElement(final BasePairRnaStructureElement other) {
    super(other);
    this.energyOfStructureClosedByBasePair = other.energyOfStructureClosedByBasePair;
  }

  @Override
  public Object clone() {
    return new BasePairRnaStructureElement(this);
  }

  public int getStartPosition() {
    return getPositions()[0];
  }

  public int getEndPosition() {
    return getPositions()[1];
  }

  /**
   * For stored positions (10, 3), start is 10 and end is 3, while first is 3 and last is 10.
   */
  public int getFirstPosition() {
    return Math.min(getPositions()[0], getPositions()[1]);
  }

  public int getLastPosition() {
    return Math.max(getPositions()[0], getPositions()[1]);
  }

  /************************************************
   * RnaStructureElement methods
   ***********************************************/
  public Region getRegion() {
    // Adds one to the last position so the span reaches past it: a pair at 3 and 10 gives
    // Region(3, 11).
    return new Region(getFirstPosition(), getLastPosition() + 1);
  }

  public void addReferenceToStructureLists(RnaStructureElement[] heads, RnaStructureElement[] inners,
                                           RnaStructureElement[] structure) {
    // Both ends go into heads with CollisionMode.FAIL, unlike the colocating mode the coaxial
    // element uses, but only the first position goes into inners.
    setAtResiduePosition(heads, getFirstPosition(), CollisionMode.FAIL);
    setAtResiduePosition(heads, getLastPosition(), CollisionMode.FAIL);
    setAtResiduePosition(inners, getFirstPosition(), CollisionMode.FAIL);
    // Plain array writes with no collision check, so whatever was at these two indices is
    // overwritten with this element.
    structure[getFirstPosition()] = this;
    structure[getLastPosition()] = this;
  }

  /************************************************
   * ColocatableElement and ColocationSupport methods
   ***********************************************/
  public void addColocatedElement(Colocatable colocatable) {
    colocationSupport.addColocatedElement(colocatable);
    // The two checks are independent, and each match replaces any earlier reference, so only the
    // most recently added element of each kind is kept.
    if (colocatable instanceof MultiLoopMinimumRnaStructureElementDecorator) {
      openedMultiLoop = (MultiLoopMinimumRnaStructureElementDecorator) colocatable;
    }
    if (colocatable instanceof MultiLoopBasePairRnaStructureElement) {
      openedHelix = (MultiLoopBasePairRnaStructureElement) colocatable;
    }
  }

  public List<Colocatable> getColocatedElements() {
    return colocationSupport.getColocatedElements();
  }

  /**
   * Returns the opened multi-loop, if any, otherwise null.
   *
   * @return the opened multi-loop, if any, otherwise null
   */
  public MultiLoopMinimumRnaStructureElementDecorator getOpenedMultiLoop() {
    return openedMultiLoop;
  }

  /**
   * Returns the opened multi-loop base pair helix, if any, otherwise null.
   *
   * @return the opened multi-loop base pair helix, if any, otherwise null
   */
  public MultiLoopBasePairRnaStructureElement getOpenedHelix() {
    return openedHelix;
  }

  /************************************************
   * Energy and description methods
   ***********************************************/
  /**
   * Returns the part of the sum energy which is contributed by the
   * enclosed structure.
   */
  public int getEnergyOfEnclosedStructure() {
    return energyOfStructureClosedByBasePair;
  }

  /************************************************
   * EnergyContributingElement methods
   ***********************************************/
  public String getDescription() {
    return "Base pair";
  }

  public String getEnergyContributionDescription(Sequence sequence) {
    // The positions are printed 1-based in stored order, so a pair stored as (10, 3) prints "(11,
    // 4)". The probability line is left out when the probability is NaN, and the colocation lines
    // appear only if there are colocated elements.
    return getSymbolPairString(sequence, getFirstPosition(), getLastPosition(), "Base") +
           " pair at " + "(" + (getPositions()[0] + 1) + ", " + (getPositions()[1] + 1) + ")" +
           Platform.getLineSeparator() +
           (Double.isNaN(getProbability()) ? "" : "Base pair probability: " + getFormattedProbability() +
                                                  Platform.getLineSeparator()) +
           (colocationSupport.hasColocatedElements() ?
            colocationSupport.getEnergyContributionDescription(sequence) + Platform.getLineSeparator() : "") +
           "Energy of enclosed region: " + RnaStructure.formatEnergy(energyOfStructureClosedByBasePair);
  }

  /************************************************
   * Other methods
   ***********************************************/
  public String toString() {
    return "Base pair[" + super.toString() + ", " + energyOfStructureClosedByBasePair + ", " +
           colocationSupport.toString() + "]";
  }

  /**
   * Equality depends only on the smaller and larger position; the enclosed energy, probability and
   * colocations are ignored.
   */
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof BasePairRnaStructureElement)) {
      return false;
    }
    BasePairRnaStructureElement o = (BasePairRnaStructureElement) other;
    return getFirstPosition() == o.getFirstPosition() && getLastPosition() == o.getLastPosition();
  }

  /**
   * Uses the same two values as equals, so equal pairs hash alike: first 3 and last 10 give (19 *
   * 31 + 3) * 19 + 10 = 11258.
   */
  public int hashCode() {
    int result = 19;
    result = 31 * result + getFirstPosition();
    result = 19 * result + getLastPosition();
    return result;
  }

  /************************************************
   * IconProvider methods
   ***********************************************/
  public Icon getIcon() {
    // No icon is provided for base pairs.
    return null;
  }

  /************************************************
   * Replaceable methods
   ***********************************************/
  public BasePairRnaStructureElement() {
    // Default constructor required for de-serialization
  }

  /**
   * The superclass writes its shared fields into the value object first, then the enclosed energy
   * is added; colocations and opened references are not written.
   */
  public Object writeReplace() {
    BasePairRnaStructureElementValue b = new BasePairRnaStructureElementValue();
    super.writeReplace(b);
    b.energyOfStructureClosedByBasePair = energyOfStructureClosedByBasePair;
    return b;
  }

  /**
   * Throws ClassCastException if given anything but the matching value type; the superclass state
   * is restored before the enclosed energy.
   */
  public void restoreState(Object restoredObject) {
    final BasePairRnaStructureElementValue value = (BasePairRnaStructureElementValue) restoredObject;
    super.restoreState(value);
    energyOfStructureClosedByBasePair = value.energyOfStructureClosedByBasePair;
  }
}
