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

/**
 * RNA structure element corresponding to stacking of two RNA nucleotide pairs on top of each other.
 *
 */
public final class StackingRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement {

  /**
   * Serial version id
   */
  private static final long serialVersionUID = 794640369952934703L;
  /**
   * Region of stack (lazy loaded)
   */
  private transient Region region;

  /**
   * Creates a new StackingRnaStructureElement with the given energy contribution and stacked nucleotides
   *
   * @param energyContribution        the energy contribution
   * @param outerPairOpeningPosition  the position of the opening nucleotide of the outer nucleotide pair
   * @param outerPairClosingPosition  the position of the closing nucleotide of the outer nucleotide pair
   * @param innerPairOpeningPosition  the position of the opening nucleotide of the inner nucleotide pair
   * @param innerPairClosingPosition  the position of the closing nucleotide of the inner nucleotide pair
   */
  public StackingRnaStructureElement(
          final int energyContribution,
          final int outerPairOpeningPosition,
          final int outerPairClosingPosition,
          final int innerPairOpeningPosition,
          final int innerPairClosingPosition
  ) {
    // The slot order is outer opening, outer closing, inner opening, inner closing. The getters
    // below index into this order, so it must not change.
    super(
            energyContribution,
            new int[]{outerPairOpeningPosition, outerPairClosingPosition, innerPairOpeningPosition, innerPairClosingPosition}
    );
  }

  private StackingRnaStructureElement(final StackingRnaStructureElement stackingRnaStructureElement) {
    super(stackingRnaStructureElement);
  }

  @Override
  public Object clone() {
    return new StackingRnaStructureElement(this);
  }

  /**
   * Gets the position of the opening nucleotide of the outer nucleotide pair
   *
   * @return the position
   */
  public int getOuterPairOpening() {
    // Slot 0 holds the outer opening position.
    return getPositions()[0];
  }

  /**
   * Gets the position of the opening nucleotide of the inner nucleotide pair
   *
   * @return the position
   */
  public int getInnerPairOpening() {
    return getPositions()[2];
  }

  /**
   * Gets the position of the closing nucleotide of the inner nucleotide pair
   *
   * @return the position
   */
  public int getInnerPairClosing() {
    return getPositions()[3];
  }

  /**
   * Gets the position of the closing nucleotide of the outer nucleotide pair
   *
   * @return the position
   */
  public int getOuterPairClosing() {
    // Slot 1 holds the outer closing position, not slot 3.
    return getPositions()[1];
  }

  @Override
  public void addReferenceToStructureLists(final RnaStructureElement[] hbondList,
                                           final RnaStructureElement[] stackingList,
                                           final RnaStructureElement[] helixList) {
    // Claims the hydrogen-bond slots at the inner opening and the outer closing position, and the
    // stacking slot at the inner opening, all with CollisionMode.FAIL.
    setAtPosition(hbondList, getInnerPairOpening(), CollisionMode.FAIL);
    setAtPosition(hbondList, getOuterPairClosing(), CollisionMode.FAIL);
    setAtPosition(stackingList, getInnerPairOpening(), CollisionMode.FAIL);
  }

  @Override
  public String getDescription() {
    return "Base pair stacking";
  }

  @Override
  public String getEnergyContributionDescription(final Sequence sequence) {
    // Positions are shown 1-based, e.g. a pair stored at (9, 40) prints as (10, 41).
    return "Stacking of "
            + getSymbolPairString(sequence, getOuterPairOpening(), getOuterPairClosing(), "base")
            + " pair at "
            + "(" + (getOuterPairOpening() + 1)
            + ", " + (getOuterPairClosing() + 1) + ") and "
            + getSymbolPairString(sequence, getInnerPairOpening(), getInnerPairClosing(), "base")
            + " pair at "
            + "(" + (getInnerPairOpening() + 1)
            + ", " + (getInnerPairClosing() + 1) + "): "
            + RnaStructure.formatEnergy(getEnergyContribution());
  }

  @Override
  public Region getRegion() {
    // Built lazily because the field is transient and is null after deserialization.
    if (region == null) {
      // A zero-width BetweenInterval at each position; these are the same two positions that are
      // claimed in the hydrogen-bond list.
      final BetweenInterval openingInterval
          = new BetweenInterval(getInnerPairOpening(), getInnerPairOpening());
      final BetweenInterval closingInterval
          = new BetweenInterval(getOuterPairClosing(), getOuterPairClosing());
      region = new Region(Arrays.<Interval>asList(openingInterval, closingInterval));
    }
    return region;
  }

  @Override
  public String toString() {
    return "Stacking[" + super.toString() + "]";
  }

  @Override
  public Icon getIcon() {
    return IconLoader.loadIcon("rna_structures/stacking.png");
  }

  @Deprecated
  public StackingRnaStructureElement() {
  }

  @Deprecated
  public Object writeReplace() {
    StackingRnaStructureElementValue v = new StackingRnaStructureElementValue();
    super.writeReplace(v);
    return v;
  }

  @Deprecated
  @Override
  public void restoreState(final Object state) {
    super.restoreState((StackingRnaStructureElementValue) state);
  }
}
