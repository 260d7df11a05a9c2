/*
 * Represents one stacking energy term of an RNA secondary structure: two base pairs stored as four
 * positions in the order outer opening, outer closing, inner opening, inner closing, with the
 * energy held by AbstractRnaStructureElement. The accessors read that array by index.
 * addReferenceToStructureLists and getRegion register the element in per-position lookup arrays
 * and derive a region from the same positions. Serialization passes through a
 * StackingRnaStructureElementValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.StackingRnaStructureElementValue;

import java.util.Arrays;

import javax.swing.Icon;

public final class StackingRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement {

  private static final long serialVersionUID = 794640369952934703L;

  /**
   * Built on first getRegion call; being transient, it is null again after deserialization and is
   * rebuilt on demand.
   */
  private transient Region region;

  public StackingRnaStructureElement(int energyContribution, int outerPairOpening, int outerPairClosing, int innerPairOpening,
                                    int innerPairClosing) {
    // The array order (outer opening, outer closing, inner opening, inner closing) fixes the
    // indices 0, 1, 2, 3 that the getters below read.
    super(energyContribution, new int[] {outerPairOpening, outerPairClosing, innerPairOpening, innerPairClosing});
  }

  private StackingRnaStructureElement(StackingRnaStructureElement element) {
    super(element);
  }

  public Object clone() {
    return new StackingRnaStructureElement(this);
  }

  public int getOuterPairOpening() {
    return getPositions()[0];
  }

  public int getInnerPairOpening() {
    return getPositions()[2];
  }

  public int getInnerPairClosing() {
    return getPositions()[3];
  }

  public int getOuterPairClosing() {
    return getPositions()[1];
  }

  public void addReferenceToStructureLists(RnaStructureElement[] elements, RnaStructureElement[] openedElements,
                                           RnaStructureElement[] closedElements) {
    // Only the inner opening and the outer closing are registered, in elements and openedElements;
    // closedElements is left untouched. Each call uses CollisionMode.FAIL, unlike the
    // COLOCATE_OR_FAIL mode of the terminal pair element.
    setAtPosition(elements, getInnerPairOpening(), CollisionMode.FAIL);
    setAtPosition(elements, getOuterPairClosing(), CollisionMode.FAIL);
    setAtPosition(openedElements, getInnerPairOpening(), CollisionMode.FAIL);
  }

  public String getDescription() {
    return "Base pair stacking";
  }

  public String getEnergyContributionDescription(Sequence referenceSequence) {
    // Positions are stored 0-based and printed 1-based, so an outer pair stored at (4, 20) reads
    // as (5, 21).
    return "Stacking of " + getSymbolPairString(referenceSequence, getOuterPairOpening(), getOuterPairClosing(), "base") +
           " pair at (" + (getOuterPairOpening() + 1) + ", " + (getOuterPairClosing() + 1) + ") and " +
           getSymbolPairString(referenceSequence, getInnerPairOpening(), getInnerPairClosing(), "base") + " pair at (" +
           (getInnerPairOpening() + 1) + ", " + (getInnerPairClosing() + 1) + "): " +
           RnaStructure.formatEnergy(getEnergyContribution());
  }

  public Region getRegion() {
    if (region == null) {
      // Each interval is a BetweenInterval with equal start and end, one at the inner opening and
      // one at the outer closing, matching the slots used by addReferenceToStructureLists.
      Interval ia = new BetweenInterval(getInnerPairOpening(), getInnerPairOpening());
      Interval ib = new BetweenInterval(getOuterPairClosing(), getOuterPairClosing());
      region = new Region(Arrays.asList(ia, ib));
    }
    return region;
  }

  public String toString() {
    return "Stacking[" + super.toString() + "]";
  }

  public Icon getIcon() {
    return IconLoader.loadIcon("rna_structures/stacking.png");
  }

  public StackingRnaStructureElement() {
  }

  public Object writeReplace() {
    StackingRnaStructureElementValue v = new StackingRnaStructureElementValue();
    super.writeReplace(v);
    return v;
  }

  public void restoreState(Object o) {
    // The cast means only a StackingRnaStructureElementValue is accepted; any other object raises
    // ClassCastException.
    super.restoreState((StackingRnaStructureElementValue)o);
  }
}
