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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.CoaxialInteractionRnaStructureElementValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

/**
 * An RNA structure element that describes a coaxial interaction.
 */
public final class CoaxialInteractionRnaStructureElement extends AbstractRnaStructureElement
                                                         implements AtomicRnaStructureElement,
                                                                    UnpairedNucleotideProvider,
                                                                    Colocation,
                                                                    Colocatable {

  private static final long serialVersionUID = -3607861516971812412L;
  private final transient ColocationSupport colocationSupport = new ColocationSupport(this);
  /**
   * The positions with each pair and the intervening nucleotides ordered,
   * pairs ordered by their start position.
   * lazy initialization
   */
  private transient int[] sortedPos;
  /**
   * lazy initialization
   */
  private transient Region region;


  /**
   * Constructs a new coaxial interaction. The first base pair
   * is started at {@code posA} and closed at {@code posB},
   * the second is started at {@code posC} and closed at {@code posD}.
   */
  public CoaxialInteractionRnaStructureElement(final int energyContribution,
                                               final int posA,
                                               final int posB,
                                               final int posC,
                                               final int posD) {
    // Stored as A, B, C, D. Sorting happens only in the cached copy, so getBasePairPositions
    // returns this exact order.
    super(energyContribution, new int[] { posA, posB, posC, posD });
  }

  /**
   * Constructs a new coaxial interaction with intervening nucleotides.
   * The first base pair is started at {@code posA} and closed at {@code posB},
   * the second is started at {@code posC} and closed at {@code posD},
   * {@code posE} and {@code posF} are the intervening nucleotides.
   */
  public CoaxialInteractionRnaStructureElement(final int energyContribution,
                                               final int posA,
                                               final int posB,
                                               final int posC,
                                               final int posD,
                                               final int posE,
                                               final int posF) {
    // Six positions. Indexes 4 and 5 hold the intervening nucleotides, and their presence is
    // detected only by the array length.
    super(energyContribution, new int[] { posA, posB, posC, posD, posE, posF });
  }

  private CoaxialInteractionRnaStructureElement(final CoaxialInteractionRnaStructureElement other) {
    super(other);
  }

  public Object clone() {
    return new CoaxialInteractionRnaStructureElement(this);
  }

  /**
   * Returns an array of the four base pair positions, i.e. {@code pos[0]}
   * and {@code pos[1]} form the first base pair and {@code pos[2]} and
   * {@code pos[3]} form the second base pair.
   *
   * The array {@code pos} is guaranteed to have 4 elements.
   *
   * @return an array of the four base pair positions
   */
  public int[] getBasePairPositions() {
    int[] positions = new int[4];
    // Copies just the first four entries, so the intervening nucleotides are never included, and
    // changes to the returned array do not reach the element.
    System.arraycopy(getPositions(), 0, positions, 0, 4);
    return positions;
  }

  /**
   * Returns an array of all the intervening nucleotide positions.
   *
   * @return an array of all the intervening nucleotide positions, or null if there are none
   */
  public int[] getInterveningNucleotidePositions() {
    int[] positions = getPositions();
    // A length of 6 is the only case with intervening nucleotides. Otherwise null is returned, not
    // an empty array.
    if (positions.length == 6) {
      int[] inner = new int[2];
      System.arraycopy(getPositions(), 4, inner, 0, inner.length);
      return inner;
    }
    return null;
  }

  /**
   * These getters read the sorted copy, so "first" means the pair with the lower start, not the
   * pair given first to the constructor.
   */
  public int getFirstPairStart() {
    initSortedPos();
    return sortedPos[0];
  }

  public int getFirstPairEnd() {
    initSortedPos();
    return sortedPos[1];
  }

  public int getSecondPairStart() {
    initSortedPos();
    return sortedPos[2];
  }

  public int getSecondPairEnd() {
    initSortedPos();
    return sortedPos[3];
  }

  public boolean hasInterveningNucleotides() {
    initSortedPos();
    return sortedPos.length > 4;
  }

  /**
   * Only valid when hasInterveningNucleotides is true; with four positions this index is out of
   * bounds.
   */
  public int getFirstInterveningNucleotide() {
    initSortedPos();
    return sortedPos[4];
  }

  public int getSecondInterveningNucleotide() {
    initSortedPos();
    return sortedPos[5];
  }

  /************************************************
   * RnaStructureElement methods
   ***********************************************/
  public void addReferenceToStructureLists(RnaStructureElement[] heads,
                                           RnaStructureElement[] inners,
                                           RnaStructureElement[] structure) {
    // The pair starts may already belong to other elements and are then colocated with them. The
    // intervening nucleotides must be unoccupied. Pair ends, inners and structure are left
    // untouched.
    setAtResiduePosition(heads, getFirstPairStart(), CollisionMode.COLOCATE_OR_FAIL);
    setAtResiduePosition(heads, getSecondPairStart(), CollisionMode.COLOCATE_OR_FAIL);
    if (hasInterveningNucleotides()) {
      setAtResiduePosition(heads, getFirstInterveningNucleotide(), CollisionMode.FAIL);
      setAtResiduePosition(heads, getSecondInterveningNucleotide(), CollisionMode.FAIL);
    }
  }

  /**
   * Orders each pair, then the pairs by start. For example, {20, 10, 8, 3} becomes {10, 20, 8, 3},
   * then {10, 20, 3, 8}, then {3, 8, 10, 20}.
   */
  private void initSortedPos() {
    if (sortedPos == null) {
      // Cloned so the stored constructor order stays as it is. The result is cached in a transient
      // field and rebuilt after restore.
      sortedPos = (int[]) getPositions().clone();
      // Sort all base pair positions
      if (sortedPos[0] > sortedPos[1]) {
        swap(0, 1);
      }
      if (sortedPos[2] > sortedPos[3]) {
        swap(2, 3);
      }
      if (sortedPos[0] > sortedPos[2]) {
        swap(0, 2);
        swap(1, 3);
      }
      // Now, sort the intervening nucleotide positions
      if (sortedPos.length > 4 && sortedPos[4] > sortedPos[5]) {
        swap(4, 5);
      }
    }
  }

  private void swap(int i, int j) {
    int temp = sortedPos[i];
    sortedPos[i] = sortedPos[j];
    sortedPos[j] = temp;
  }

  public Region getRegion() {
    if (region == null) {
      initSortedPos();
      List<Interval> intervals = new ArrayList<Interval>(sortedPos.length);
      intervals.add(new SimpleInterval(getFirstPairStart(), getFirstPairStart() + 1));
      intervals.add(new SimpleInterval(getFirstPairEnd(), getFirstPairEnd() + 1));
      intervals.add(new SimpleInterval(getSecondPairStart(), getSecondPairStart() + 1));
      intervals.add(new SimpleInterval(getSecondPairEnd(), getSecondPairEnd() + 1));
      if (hasInterveningNucleotides()) {
        intervals.add(new SimpleInterval(getFirstInterveningNucleotide(), getFirstInterveningNucleotide() + 1));
        intervals.add(new SimpleInterval(getSecondInterveningNucleotide(), getSecondInterveningNucleotide() + 1));
      }
      region = new Region(intervals);
      // Each position is first added as its own one-wide interval; the merge orders them and joins
      // overlapping ones into one region.
      region = RegionTools.getOrderedRegionWithoutOverlaps(region);
    }
    return region;
  }

  /************************************************
   * EnergyContributingElement methods
   ***********************************************/
  public String getDescription() {
    return "Coaxial interaction";
  }

  public String getEnergyContributionDescription(Sequence sequence) {
    return "Coaxial interaction between " +
           "(" + (getFirstPairStart() + 1) + ", " + (getFirstPairEnd() + 1) + ") and " +
           "(" + (getSecondPairStart() + 1) + ", " + (getSecondPairEnd() + 1) + ")" + ": " +
           RnaStructure.formatEnergy(getEnergyContribution()) +
           (colocationSupport.hasColocatedElements() ?
            Platform.getLineSeparator() +
            colocationSupport.getEnergyContributionDescription(sequence) :
            "");
  }

  public String getEnergyContributionForColocation(Colocation other, Sequence sequence) {
    // If the other element starts at the second pair's start, the description names the first pair
    // as the partner; in every other case it names the second pair.
    boolean isAlignedWithSecondBasePair = other.getRegion().getFirstPos().getMin() == getSecondPairStart();
    return "Coaxial interaction with " +
           "(" + ((isAlignedWithSecondBasePair ? getFirstPairStart() : getSecondPairStart()) + 1) + ", " +
           ((isAlignedWithSecondBasePair ? getFirstPairEnd() : getSecondPairEnd()) + 1) + ")" + ": " +
           RnaStructure.formatEnergy(getEnergyContribution());
  }

  /************************************************
   * Other methods
   ***********************************************/
  public Icon getIcon() {
    return IconLoader.loadIcon("rna_structures/coaxial_stacking.png");
  }

  public String toString() {
    return "Coaxial interaction[" + super.toString() + "]";
  }

  /************************************************
   * UnpairedNucleotideProvider methods
   ***********************************************/
  public List<RnaStructureElement> createUnpairedNucleotideElements() {
    if (!hasInterveningNucleotides()) {
      // Empty and immutable, never null.
      return Collections.emptyList();
    }
    int[] innerBases = getInterveningNucleotidePositions();
    List<RnaStructureElement> elements = new ArrayList<RnaStructureElement>(innerBases.length);
    for (int i = 0; i < innerBases.length; i++) {
      // Each intervening nucleotide becomes a multi-loop nucleotide with zero energy; the returned
      // list cannot be modified.
      elements.add(new MultiLoopNucleotideRnaStructureElement(0, innerBases[i]));
    }
    return Collections.unmodifiableList(elements);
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

  public CoaxialInteractionRnaStructureElement() {
    // Default constructor required for de-serialization
  }

  public Object writeReplace() {
    CoaxialInteractionRnaStructureElementValue value = new CoaxialInteractionRnaStructureElementValue();
    // Only the base state is written. The sorted positions, cached region and colocations are
    // rebuilt or lost.
    super.writeReplace(value);
    return value;
  }

  public void restoreState(Object restoredObject) {
    final CoaxialInteractionRnaStructureElementValue value = (CoaxialInteractionRnaStructureElementValue) restoredObject;
    super.restoreState(value);
  }
}
