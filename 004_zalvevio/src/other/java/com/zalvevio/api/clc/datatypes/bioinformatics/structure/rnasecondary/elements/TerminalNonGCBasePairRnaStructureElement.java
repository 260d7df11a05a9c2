/*
 * Represents the energy term for a non-GC base pair at the end of a helix, stored as a start and
 * an end position plus an energy in AbstractRnaStructureElement. The first and last positions are
 * the smaller and larger of the two, so the order given to the constructor does not matter to the
 * region, the registration or the texts. As a Colocatable it can share a slot in the element list,
 * and it then supplies a shorter text for that shared slot. Serialization passes through a
 * TerminalNonGCBasePairRnaStructureElementValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.TerminalNonGCBasePairRnaStructureElementValue;

import java.util.Arrays;

import javax.swing.Icon;

public final class TerminalNonGCBasePairRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement, Colocatable {

  private static final long serialVersionUID = -7735672745863713547L;

  private transient Region region;

  public TerminalNonGCBasePairRnaStructureElement(int energyContribution, int startPosition, int endPosition) {
    // Start and end are kept as given; no ordering is enforced here.
    super(energyContribution, new int[] {startPosition, endPosition});
  }

  private TerminalNonGCBasePairRnaStructureElement(TerminalNonGCBasePairRnaStructureElement element) {
    super(element);
  }

  public Object clone() {
    return new TerminalNonGCBasePairRnaStructureElement(this);
  }

  public int getStartPosition() {
    return getPositions()[0];
  }

  public int getEndPosition() {
    return getPositions()[1];
  }

  public int getFirstPosition() {
    // Min and max normalise the pair: start 30 and end 12 give first 12 and last 30.
    return Math.min(getPositions()[0], getPositions()[1]);
  }

  public int getLastPosition() {
    return Math.max(getPositions()[0], getPositions()[1]);
  }

  public void addReferenceToStructureLists(RnaStructureElement[] elements, RnaStructureElement[] openedElements,
                                           RnaStructureElement[] closedElements) {
    // Only the elements array is filled, at the first (lower) position, using setAtResiduePosition
    // and COLOCATE_OR_FAIL rather than the FAIL mode of the stacking element; the opened and
    // closed lists stay untouched.
    setAtResiduePosition(elements, getFirstPosition(), CollisionMode.COLOCATE_OR_FAIL);
  }

  public Region getRegion() {
    if (region == null) {
      // Each interval runs from a paired position p to p + 1, so a pair at 12 and 30 yields
      // intervals (12, 13) and (30, 31); the result is cached in the transient field.
      Interval ia = new SimpleInterval(getFirstPosition(), getFirstPosition() + 1);
      Interval ib = new SimpleInterval(getLastPosition(), getLastPosition() + 1);
      region = new Region(Arrays.asList(ia, ib));
    }
    return region;
  }

  public String getDescription() {
    return "Non-GC helix end";
  }

  public String getEnergyContributionDescription(Sequence referenceSequence) {
    // Adds 1 to both positions, so a pair stored at (12, 30) is shown as (13, 31).
    return getSymbolPairString(referenceSequence, getFirstPosition(), getLastPosition(), "Non-GC") + " helix end at (" +
           (getFirstPosition() + 1) + ", " + (getLastPosition() + 1) + "): " + RnaStructure.formatEnergy(getEnergyContribution());
  }

  /**
   * Both arguments are ignored; the text holds only the label and the formatted energy.
   */
  public String getEnergyContributionForColocation(Colocation colocation, Sequence referenceSequence) {
    return "Non-GC helix end: " + RnaStructure.formatEnergy(getEnergyContribution());
  }

  public String toString() {
    return "Helix terminal non GC base pair with penalty[" + super.toString() + "]";
  }

  public Icon getIcon() {
    return IconLoader.loadIcon("rna_structures/au_penalty.png");
  }

  public TerminalNonGCBasePairRnaStructureElement() {
  }

  public Object writeReplace() {
    TerminalNonGCBasePairRnaStructureElementValue v = new TerminalNonGCBasePairRnaStructureElementValue();
    super.writeReplace(v);
    return v;
  }

  public void restoreState(Object o) {
    // Accepts only a TerminalNonGCBasePairRnaStructureElementValue; any other type fails the cast.
    super.restoreState((TerminalNonGCBasePairRnaStructureElementValue)o);
  }
}
