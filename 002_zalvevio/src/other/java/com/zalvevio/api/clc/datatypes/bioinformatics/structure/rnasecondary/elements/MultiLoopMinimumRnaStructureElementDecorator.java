package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Arrays;

import javax.swing.Icon;

/**
 * Metadata-annotated multi loop minimum element. Notes the positions where the multi loop should be colocated.
 */
public class MultiLoopMinimumRnaStructureElementDecorator implements Colocatable {

  /**
   * Decoratee
   */
  private final MultiLoopMinimumRnaStructureElement inner;

  /**
   * Position where the opening of the multi loop is colocated.
   */
  private final int firstPos;

  /**
   * Position where the closing of the multi loop is colocated
   */
  private final int lastPos;

  /**
   * Region with colocations positions
   */
  private final Region region;

  /**
   * Create decorator
   *
   * @param structure The structure
   * @param inner     Multi loop minimum element to be decorated
   */
  public MultiLoopMinimumRnaStructureElementDecorator(
      final RnaStructure structure,
      final MultiLoopMinimumRnaStructureElement inner
  ) {
    this.inner = inner;
    // Take the larger of the inner element's two positions, so the search works whichever order
    // they were stored in.
    final int innerFirstPos = Math.max(inner.getStartPosition(), inner.getEndPosition());
    // If that position already ends the multi loop it becomes the closing colocation; otherwise
    // scan forward from the next position.
    if (checkIsLastMultiLoopPos(structure, innerFirstPos)) {
      lastPos = innerFirstPos;
    } else {
      lastPos = findLastLoopPos(structure, innerFirstPos + 1);
    }
    // The opening colocation is always the pairing partner of the closing one, so the two
    // positions form one base pair.
    firstPos = structure.getMatchPosition(lastPos);
    // Each colocation is a one-nucleotide interval with an exclusive end, e.g. firstPos 4 gives
    // [4, 5).
    final SimpleInterval firstInterval = new SimpleInterval(firstPos, firstPos + 1);
    final SimpleInterval lastInterval = new SimpleInterval(lastPos, lastPos + 1);
    region = new Region(Arrays.<Interval>asList(firstInterval, lastInterval));
  }

  /**
   * Gets whether the given position in a multi loop structure is the last unpaired position in that multi loop.
   *
   * @param structure the structure.
   * @param pos       the position.
   * @return true if the position is the last unpaired position in the multi loop, false otherwise.
   */
  private boolean checkIsLastMultiLoopPos(final RnaStructure structure, final int pos) {
    // Walk backwards from just before the position and forwards from just after its match
    int lower = pos - 1;
    // lower moves down from pos and upper moves up from the partner of pos. The scan stops once
    // they meet, which gives false.
    int upper = structure.getMatchPosition(pos) + 1;
    while (upper != lower) {
      // If a pair joins the two cursors, the loop is closed here and pos is not the last unpaired
      // position.
      if (structure.getMatchPosition(upper) == lower) {
        return false;
      } else if (!structure.isPaired(upper)) {
        ++upper;
      } else {
        // upper sits on a paired base, so lower must also reach a paired base for pos to count as
        // the last unpaired position.
        if (structure.isPaired(lower)) {
          return true;
        } else {
          --lower;
        }
      }
    }
    return false;
  }

  /**
   * Finds the last loop position.
   *
   * @param structure the structure.
   * @param pos       the initial position.
   * @return the position.
   */
  private int findLastLoopPos(final RnaStructure structure, final int pos) {
    // Skips whole enclosed helices: from an opening position it jumps to that position's partner
    // and then steps past it. The only exit is reaching a closing position, so one must exist at
    // or after pos.
    int current = pos;
    while (true) {
      if (structure.isOpeningMatch(current)) {
        current = structure.getMatchPosition(current);
      } else if (structure.isClosingMatch(current)) {
        return current;
      }
      ++current;
    }
  }

  /**
   * Gets inner element
   *
   * @return Inner element
   */
  public MultiLoopMinimumRnaStructureElement getInner() {
    return inner;
  }

  /**
   * Gets first position at which this multi loop is colocated.
   *
   * @return the first colocated position.
   */
  public int getFirstPosition() {
    return firstPos;
  }

  /**
   * Gets last position at which this multi loop is colocated.
   *
   * @return the last colocated position.
   */
  public int getLastPosition() {
    return lastPos;
  }

  @Override
  public void addReferenceToStructureLists(
      final RnaStructureElement[] hbondList,
      final RnaStructureElement[] stackingList,
      final RnaStructureElement[] helixList
  ) {
    // Only the opening colocation is registered in the hydrogen-bond list; lastPos goes into the
    // region but not into the list.
    AbstractRnaStructureElement.colocate(hbondList, getFirstPosition(), this);
  }

  @Override
  public int getEnergyContribution() {
    return inner.getEnergyContribution();
  }

  @Override
  public String getDescription() {
    return "Multi loop opened";
  }

  @Override
  public String getEnergyContributionDescription(final Sequence sequence) {
    // Positions are shown 1-based.
    return "Multi loop opened at " 
        + "(" + (firstPos + 1) + ", " + (lastPos + 1) + "): " 
        + RnaStructure.formatEnergy(getEnergyContribution());
  }

  @Override
  public String getEnergyContributionForColocation(
      final Colocation positions,
      final Sequence sequence) {
    return "Multi loop opened: " + RnaStructure.formatEnergy(getEnergyContribution());
  }

  @Override
  public String getFeatureType() {
    return null;
  }

  @Override
  public Region getRegion() {
    return region;
  }

  @Override
  public double getProbability() {
    return inner.getProbability();
  }

  @Override
  public String toString() {
    return "MultiLoopMinimumRnaStructureElementDecorator[" + getFirstPosition()
        + ", " + getLastPosition() + ", " + inner + "]";
  }
  
  @Override
  public Icon getIcon() {
    return inner.getIcon();
  }
}
