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

/**
 * RNA structure element corresponding to a nucleotide pair at the ends of a stem where one of the involved nucleotides
 * are neither a G nor a C (a so-called <i>non-GC penalty</i>). Also refered to as the <i>helix terminal AU penalty</i>.
 *
 */
public final class TerminalNonGCBasePairRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement, Colocatable {

  /**
   * Serial version id.
   */
  private static final long serialVersionUID = -7735672745863713547L;
  /**
   * Lazily created region of the pair.
   */
  private transient Region region;

  /**
   * Create non-GC terminal pair
   *
   * @param energyContribution Energy contribution
   * @param position1          Position of one end
   * @param position2          Position of other end
   */
  public TerminalNonGCBasePairRnaStructureElement(final int energyContribution, final int position1, final int position2) {
    // The positions are stored in the order given; the first and last positions below normalize
    // that order.
    super(energyContribution, new int[]{position1, position2});
  }

  private TerminalNonGCBasePairRnaStructureElement(final TerminalNonGCBasePairRnaStructureElement terminalNonGCBasePairRnaStructureElement) {
    super(terminalNonGCBasePairRnaStructureElement);
  }

  @Override
  public Object clone() {
    return new TerminalNonGCBasePairRnaStructureElement(this);
  }

  /**
   * Gets start position.
   *
   * @return Start position
   */
  public int getStartPosition() {
    return getPositions()[0];
  }

  /**
   * Gets end position.
   *
   * @return End position.
   */
  public int getEndPosition() {
    return getPositions()[1];
  }

  /**
   * Gets first position in pair.
   *
   * @return First position.
   */
  public int getFirstPosition() {
    // Using min/max makes the result independent of argument order: (30, 5) and (5, 30) both give
    // 5 as first and 30 as last.
    return Math.min(getPositions()[0], getPositions()[1]);
  }

  /**
   * Gets last position of pair
   *
   * @return last position of pair
   */
  public int getLastPosition() {
    return Math.max(getPositions()[0], getPositions()[1]);
  }

  @Override
  public void addReferenceToStructureLists(final RnaStructureElement[] hbondList,
                                           final RnaStructureElement[] stackingList,
                                           final RnaStructureElement[] helixList) {
    // Registered only at the lower position. COLOCATE_OR_FAIL lets it share that slot instead of
    // failing.
    setAtResiduePosition(hbondList, getFirstPosition(), CollisionMode.COLOCATE_OR_FAIL);
  }

  @Override
  public Region getRegion() {
    // Built lazily because the field is transient and is null after deserialization.
    if (region == null) {
      // One-nucleotide intervals with exclusive ends, e.g. pair (5, 30) gives [5, 6) and [30, 31).
      final SimpleInterval first = new SimpleInterval(getFirstPosition(), getFirstPosition() + 1);
      final SimpleInterval last = new SimpleInterval(getLastPosition(), getLastPosition() + 1);
      region = new Region(Arrays.<Interval>asList(first, last));
    }
    return region;
  }

  @Override
  public String getDescription() {
    return "Non-GC helix end";
  }

  @Override
  public String getEnergyContributionDescription(final Sequence sequence) {
    // Positions are shown 1-based, so pair (5, 30) prints as (6, 31).
    return getSymbolPairString(sequence, getFirstPosition(), getLastPosition(), "Non-GC")
        + " helix end at "
        + "(" + (getFirstPosition() + 1) + ", " + (getLastPosition() + 1) + "): "
        + RnaStructure.formatEnergy(getEnergyContribution());
  }

  @Override
  public String getEnergyContributionForColocation(
      final Colocation positions,
      final Sequence sequence) {
    return "Non-GC helix end: " + RnaStructure.formatEnergy(getEnergyContribution());
  }

  @Override
  public String toString() {
    return "Helix terminal non GC base pair with penalty[" + super.toString() + "]";
  }
  
  @Override
  public Icon getIcon() {
    return IconLoader.loadIcon("rna_structures/au_penalty.png");
  }

  @Deprecated
  public TerminalNonGCBasePairRnaStructureElement() {
  }

  @Deprecated
  public Object writeReplace() {
    // Serialization writes a value object in place of this element.
    final TerminalNonGCBasePairRnaStructureElementValue v = new TerminalNonGCBasePairRnaStructureElementValue();
    super.writeReplace(v);
    return v;
  }

  @Deprecated
  @Override
  public void restoreState(final Object state) {
    // Any state of a different type causes a ClassCastException.
    super.restoreState((TerminalNonGCBasePairRnaStructureElementValue) state);
  }
}
