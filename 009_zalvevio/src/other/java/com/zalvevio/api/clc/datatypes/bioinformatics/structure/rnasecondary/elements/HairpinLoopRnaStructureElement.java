/*
 * Models a hairpin loop closed at two positions, stored in the order 5' closing then 3' closing.
 * getFirstPosition and getLastPosition take the min and max, so the loop interior runs from first
 * + 1 to last whatever order the positions were given in. The same bounds define the Region and
 * the positions marked in the lookup arrays. Display texts come from a table decoded when the
 * class loads, and persistence goes through a value object.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.HairpinLoopRnaStructureElementValue;

import javax.swing.Icon;

public final class HairpinLoopRnaStructureElement extends AbstractStemLoopRnaStructureElement {

  private static final long serialVersionUID = -6069669098240591356L;

  /** Texts kept in encoded form; decoded once when the class is loaded. */
  private static final String[] TEXT;

  static {
    String[] encoded = { "", "", "", "", "" };
    TEXT = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      TEXT[i] = decode(encoded[i]);
    }
  }

  /**
   * Each char is XORed with a mask chosen by its index modulo 5 and then interned; the masks
   * differ from those in the dangling-element decoder.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 78;
          break;
        case 1:
          mask = 108;
          break;
        case 2:
          mask = 84;
          break;
        case 3:
          mask = 66;
          break;
        default:
          mask = 89;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  public HairpinLoopRnaStructureElement(int index, int closingPosition5Prime, int closingPosition3Prime) {
    super(index, new int[] { closingPosition5Prime, closingPosition3Prime });
  }

  private HairpinLoopRnaStructureElement(HairpinLoopRnaStructureElement other) {
    super(other);
  }

  @Override
  public Object clone() {
    return new HairpinLoopRnaStructureElement(this);
  }

  /**
   * Returns the position as given; with closing positions 20 and 5, the start is 20 while
   * getFirstPosition is 5.
   */
  public int getStartPosition() {
    return getPositions()[0];
  }

  public int getEndPosition() {
    return getPositions()[1];
  }

  public int getFirstPosition() {
    return Math.min(getPositions()[0], getPositions()[1]);
  }

  public int getLastPosition() {
    return Math.max(getPositions()[0], getPositions()[1]);
  }

  @Override
  public void addReferenceToStructureLists(RnaStructureElement[] located, RnaStructureElement[] located5p, RnaStructureElement[] located3p) {
    // Marks every interior position from first + 1 to last and ignores collisions there, while the
    // 5' entry at first + 1 uses FAIL; closing positions 5 and 20 mark positions 6 through 20.
    setAtAllPositions(located, getFirstPosition() + 1, getLastPosition(), CollisionMode.IGNORE);
    setAtResiduePosition(located5p, getFirstPosition() + 1, CollisionMode.FAIL);
    // no 3P for hairpin loop
  }

  @Override
  public String toString() {
    // TODO localize
    return TEXT[3] + super.toString();
  }
  
  @Override
  public Icon getIcon() {
    return IconLoader.loadIcon(TEXT[4]);
  }

  @Override
  public Region getRegion() {
    // A new Region is built on each call rather than cached; closing positions 5 and 20 give
    // Region(6, 20).
    return new Region(getFirstPosition() + 1, getLastPosition());
  }

  @Override
  public String getFeatureType() {
    return FeatureTypes.HAIRPIN_LOOP;
  }

  @Override
  public String getDescription() {
    return TEXT[0];
  }
  
  /**
   * Joins the region's user string and the formatted energy between the decoded texts.
   */
  @Override
  public String getEnergyContributionDescription(Sequence sequence) {
    // TODO localize
    return TEXT[2] + getRegion().toUserString() + TEXT[1] + RnaStructure.formatEnergy(getEnergyContribution());
  }

  @Deprecated
  public HairpinLoopRnaStructureElement() {
    // For persistence only
  }

  @Deprecated
  public Object writeReplace() {
    HairpinLoopRnaStructureElementValue result = new HairpinLoopRnaStructureElementValue();
    // The superclass copies the shared element state into the value object.
    super.writeReplace(result);
    return result;
  }

  @Deprecated
  public void restoreState(Object object) {
    // Throws ClassCastException for any other value type.
    super.restoreState((HairpinLoopRnaStructureElementValue)object);
  }

}
