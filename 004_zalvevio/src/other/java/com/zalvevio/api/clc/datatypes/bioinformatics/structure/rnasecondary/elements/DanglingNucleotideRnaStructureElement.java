/*
 * Models one unpaired nucleotide next to a position it dangles from. Index 0 is the dangling
 * residue and index 1 is the position it hangs from. The region joins the residue with a
 * between-interval at the larger of the two positions, ordered so the lower part comes first, and
 * is built once and then cached. Registration into the structure arrays, the description, the
 * expansion into an unpaired nucleotide and serialization all read these same two stored
 * positions. Colocated elements are handed to a support object that is transient and so is not
 * serialized.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.UnpairedNucleotideProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.DanglingNucleotideRnaStructureElementValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

/**
 * An RNA structure element that describes a dangling nucleotide.
 */
public final class DanglingNucleotideRnaStructureElement extends AbstractRnaStructureElement
                                                         implements AtomicRnaStructureElement,
                                                                    UnpairedNucleotideProvider,
                                                                    Colocation {

  private static final long serialVersionUID = 936290696648659870L;
  private final transient ColocationSupport colocationSupport = new ColocationSupport(this);
  /**
   * lazy initialization
   */
  private transient Region region;

  /**
   * The energy contribution is passed through unchanged, and the two positions are stored in the
   * order given.
   */
  public DanglingNucleotideRnaStructureElement(final int energyContribution,
                                               final int danglerPosition,
                                               final int danglerAtPosition) {
    super(energyContribution, new int[] { danglerPosition, danglerAtPosition });
  }

  private DanglingNucleotideRnaStructureElement(final DanglingNucleotideRnaStructureElement other) {
    super(other);
  }

  public Object clone() {
    return new DanglingNucleotideRnaStructureElement(this);
  }

  /************************************************
   * RnaStructureElement methods
   ***********************************************/
  public Region getRegion() {
    // Built on first call and cached in a transient field, so later calls return the same Region
    // instance.
    if (region == null) {
      Interval nucleotide = new SimpleInterval(getDanglerPosition(), getDanglerPosition() + 1);
      // Dangler 5 at 6: the between position is 6, which is greater than 5, so the order is [5,6)
      // then between 6. Dangler 7 at 6: the between position is 7, not greater than 7, so the
      // between interval at 7 comes before [7,8).
      Interval between = new BetweenInterval(getBetweenPosition(), getBetweenPosition());
      if (getBetweenPosition() > getDanglerPosition()) {
        region = new Region(Arrays.asList(nucleotide, between));
      } else {
        region = new Region(Arrays.asList(between, nucleotide));
      }
    }
    return region;
  }

  public int getDanglerPosition() {
    return getPositions()[0];
  }

  /**
   * The larger of the two stored positions, whichever of them is the dangler: 6 for dangler 5 at
   * 6, and 7 for dangler 7 at 6.
   */
  public int getBetweenPosition() {
    return Math.max(getPositions()[0], getPositions()[1]);
  }

  public int getDanglerAtPosition() {
    return getPositions()[1];
  }

  public void addReferenceToStructureLists(RnaStructureElement[] heads,
                                           RnaStructureElement[] inners,
                                           RnaStructureElement[] structure) {
    // The dangler is registered as a residue in heads and inners, while the between position goes
    // into heads through setAtPosition instead of the residue variant; all three use
    // CollisionMode.FAIL.
    setAtResiduePosition(heads, getDanglerPosition(), CollisionMode.FAIL);
    setAtPosition(heads, getBetweenPosition(), CollisionMode.FAIL);
    setAtResiduePosition(inners, getDanglerPosition(), CollisionMode.FAIL);
  }

  /************************************************
   * EnergyContributingElement methods
   ***********************************************/
  public String getDescription() {
    return "Dangling nucleotide";
  }

  public String getEnergyContributionDescription(Sequence sequence) {
    // Both positions are shown 1-based, and the colocation text is appended on a new line only
    // when there are colocated elements.
    return "Dangling " + getSymbolString(sequence, getDanglerPosition(), "nucleotide") + " at " +
           (getDanglerPosition() + 1) + ", dangling from position " + (getDanglerAtPosition() + 1) + ": " +
           RnaStructure.formatEnergy(getEnergyContribution()) +
           (colocationSupport.hasColocatedElements() ?
            Platform.getLineSeparator() +
            colocationSupport.getEnergyContributionDescription(sequence) :
            "");
  }

  /************************************************
   * Other methods
   ***********************************************/
  public String toString() {
    return "Dangling nucleotide[" + super.toString() + "]";
  }

  public Icon getIcon() {
    return IconLoader.loadIcon("rna_structures/dangler.png");
  }

  /************************************************
   * UnpairedNucleotideProvider methods
   ***********************************************/
  public List<RnaStructureElement> createUnpairedNucleotideElements() {
    // Expands to exactly one nonstructural nucleotide at the dangler position; the energy
    // contribution is not carried over to it.
    return Collections.<RnaStructureElement>singletonList(
        new NonstructuralNucleotideRnaStructureElement(getDanglerPosition()));
  }

  /************************************************
   * Colocatable methods
   ***********************************************/
  public void addColocatedElement(Colocatable colocatable) {
    colocationSupport.addColocatedElement(colocatable);
  }

  public List<Colocatable> getColocatedElements() {
    return colocationSupport.getColocatedElements();
  }

  /************************************************
   * Replaceable methods
   ***********************************************/

  public DanglingNucleotideRnaStructureElement() {
    // Default constructor required for de-serialization
  }

  /**
   * Only the superclass state is written, since this class has no extra persistent fields.
   */
  public Object writeReplace() {
    DanglingNucleotideRnaStructureElementValue value = new DanglingNucleotideRnaStructureElementValue();
    super.writeReplace(value);
    return value;
  }

  /**
   * Throws ClassCastException for any other value type.
   */
  public void restoreState(Object restoredObject) {
    final DanglingNucleotideRnaStructureElementValue value = (DanglingNucleotideRnaStructureElementValue) restoredObject;
    super.restoreState(value);
  }
}
