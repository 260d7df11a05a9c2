/*
 * Models one unpaired nucleotide dangling next to another position. The two positions are kept in
 * the superclass array: entry 0 is the dangling nucleotide and entry 1 is the position it dangles
 * at. getRegion builds its Region on the first call and caches it; the Region pairs a one-residue
 * interval with a zero-width between-interval. addReferenceToStructureLists registers the element
 * in the shared lookup arrays. Description texts come from a table decoded at class load, and
 * colocated elements are held by a ColocationSupport. Persistence runs through a value object
 * using writeReplace and restoreState.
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
 * A dangling nucleotide at the end of helix.
 *
 */
public final class DanglingNucleotideRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement, UnpairedNucleotideProvider, Colocation {

  private static final long serialVersionUID = 936290696648659870L;
  /**
   * Holds the elements colocated with this one and is the only source of the extra description
   * lines; being transient, it is not part of the serialized state.
   */
  private final transient ColocationSupport colocationSupport = new ColocationSupport(this);
  /**
   * Cache for getRegion; null until the first call builds it, and transient so it is not
   * serialized.
   */
  private transient Region region;

  /** Texts kept in encoded form; decoded once when the class is loaded. */
  private static final String[] TEXT;

  static {
    // The loop decodes every entry into TEXT at the same index, and later code reads indexes 0
    // through 7.
    String[] encoded = { "", "", "", "", "", "", "", "" };
    TEXT = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      TEXT[i] = decode(encoded[i]);
    }
  }

  /**
   * Each char is XORed with a mask picked by its index modulo 5, so the masks repeat every five
   * chars; for example, index 7 gives 7 % 5 = 2 and uses mask 59. The result is interned, so equal
   * texts share one instance.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 45;
          break;
        case 1:
          mask = 64;
          break;
        case 2:
          mask = 59;
          break;
        case 3:
          mask = 82;
          break;
        default:
          mask = 20;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  /**
   * The argument order fixes the array layout that the getters rely on: the dangler goes first and
   * the dangled-at position second.
   */
  public DanglingNucleotideRnaStructureElement(int index, int danglerPosition, int dangleAtPosition) {
    super(index, new int[] { danglerPosition, dangleAtPosition });
  }

  private DanglingNucleotideRnaStructureElement(DanglingNucleotideRnaStructureElement other) {
    super(other);
  }

  @Override
  public Object clone() {
    return new DanglingNucleotideRnaStructureElement(this);
  }

  @Override
  public Region getRegion() {
    // Reads the field once into a local, so the value returned is the one checked or built in this
    // call.
    Region tmp = this.region;
    if (tmp == null) {
      // The dangler interval spans from the dangler position to the next one, and the
      // between-interval has zero width at getBetweenPosition.
      SimpleInterval dangler = new SimpleInterval(getDanglerPosition(), getDanglerPosition() + 1);
      BetweenInterval between = new BetweenInterval(getBetweenPosition(), getBetweenPosition());
      // Orders the intervals by position: dangler 10 at 11 gives between 11 > 10, so the dangler
      // comes first; dangler 11 at 10 gives between 11, not greater than 11, so the
      // between-interval comes first.
      if (getBetweenPosition() > getDanglerPosition()) {
        tmp = this.region = new Region(Arrays.asList(new Interval[] { dangler, between }));
      } else {
        tmp = this.region = new Region(Arrays.asList(new Interval[] { between, dangler }));
      }
    }
    return tmp;
  }

  public int getDanglerPosition() {
    return getPositions()[0];
  }

  public int getBetweenPosition() {
    // Takes the larger of the two positions, so the pairs 10/11 and 11/10 both give 11.
    return Math.max(getPositions()[0], getPositions()[1]);
  }

  public int getDanglerAtPosition() {
    return getPositions()[1];
  }

  @Override
  public void addReferenceToStructureLists(RnaStructureElement[] located, RnaStructureElement[] located5p, RnaStructureElement[] located3p) {
    // Each of the registrations below uses CollisionMode.FAIL, and only the dangler residue goes
    // into the 5' array.
    setAtResiduePosition(located, getDanglerPosition(), CollisionMode.FAIL);
    setAtPosition(located, getBetweenPosition(), CollisionMode.FAIL);
    setAtResiduePosition(located5p, getDanglerPosition(), CollisionMode.FAIL);
    // no 3P for dangling ends
  }

  @Override
  public String getDescription() {
    return TEXT[6];
  }

  @Override
  public String getEnergyContributionDescription(Sequence sequence) {
    StringBuilder result = new StringBuilder();
    // TODO localize
    result.append(TEXT[4]);
    result.append(getSymbolString(sequence, getDanglerPosition(), TEXT[1]));
    result.append(TEXT[2]);
    // Adds 1 to each stored position before printing, so a stored 9 appears as 10.
    result.append(getDanglerPosition() + 1);
    result.append(TEXT[3]);
    result.append(getDanglerAtPosition() + 1);
    result.append(TEXT[0]);
    result.append(RnaStructure.formatEnergy(getEnergyContribution()));

    // The colocated elements' descriptions are added on a new line, and only when such elements
    // exist.
    if (colocationSupport.hasColocatedElements()) {
      result.append(Platform.getLineSeparator());
      result.append(colocationSupport.getEnergyContributionDescription(sequence));
    }

    return result.toString();
  }

  @Override
  public String toString() {
    // TODO localize
    return TEXT[5] + super.toString();
  }

  @Override
  public Icon getIcon() {
    return IconLoader.loadIcon(TEXT[7]);
  }

  @Override
  public List<RnaStructureElement> createUnpairedNucleotideElements() {
    // Only the dangler becomes a nonstructural element; the dangled-at position is not turned into
    // one.
    return Collections.<RnaStructureElement> singletonList(new NonstructuralNucleotideRnaStructureElement(getDanglerPosition()));
  }

  @Override
  public void addColocatedElement(Colocatable elementToColocateWith) {
    this.colocationSupport.addColocatedElement(elementToColocateWith);
  }

  @Override
  public List<Colocatable> getColocatedElements() {
    return this.colocationSupport.getColocatedElements();
  }

  /**
   * Leaves the positions unset until restoreState fills them.
   */
  @Deprecated
  public DanglingNucleotideRnaStructureElement() {
    // For persistence only
  }

  @Deprecated
  public Object writeReplace() {
    DanglingNucleotideRnaStructureElementValue result = new DanglingNucleotideRnaStructureElementValue();
    // The superclass copies the shared element state into the value object.
    super.writeReplace(result);
    return result;
  }

  @Deprecated
  public void restoreState(Object object) {
    // Throws ClassCastException if given any other value type.
    super.restoreState((DanglingNucleotideRnaStructureElementValue)object);
  }

}
