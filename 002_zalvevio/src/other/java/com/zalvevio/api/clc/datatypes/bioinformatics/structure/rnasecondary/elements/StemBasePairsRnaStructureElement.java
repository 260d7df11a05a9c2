/*
 * Groups the base pairs of one stem into a single composite element whose region is made of the
 * runs of consecutive opening and closing positions. The constructor does all the work: it walks
 * the given pairs in order, merges adjacent positions into intervals, and then stores the opening
 * runs, the closing runs and their union. After that, every accessor only returns these fixed
 * values or text built from them. The energy and the nesting depth are taken as given and are not
 * computed from the pairs.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

/**
 * Composite for stem base pairs.
 */
public class StemBasePairsRnaStructureElement implements CompositeRnaStructureElement {

  /**
   * Energy handed in by the caller as energyFromNested; it is reported as is and never summed from
   * the pairs.
   */
  private final int energyContribution;

  private final int nestingDepth;

  /**
   * Opening runs followed by closing runs; getRegion, the energy description and toString all use
   * it.
   */
  private final Region region;

  private final Region openingRegion;

  private final Region closingRegion;

  /**
   * Create stem pairs element.
   *
   * @param nestingDepth     Nesting depth of the stem
   * @param energyFromNested Energy contribution
   * @param firstBase        First base pair
   * @param basePairs        More base pairs.
   */
  public StemBasePairsRnaStructureElement(final int nestingDepth,
                                          final int energyFromNested,
                                          final BasePairRnaStructureElement firstBase,
                                          final List<BasePairRnaStructureElement> basePairs) {
    this.nestingDepth = nestingDepth;
    this.energyContribution = energyFromNested;
    List<Interval> openingRegions = new ArrayList<Interval>();
    List<Interval> closingRegions = new ArrayList<Interval>();
    // Each run is held as an inclusive two-element array, with its lowest position at index 0 and
    // its highest at index 1. Opening runs grow upward and closing runs grow downward, so the
    // pairs are expected in order from the outside in.
    int[] openingIntervalClosest = initOpening(firstBase);
    int[] closingIntervalClosest = initClosing(firstBase);
    for (BasePairRnaStructureElement basePair : basePairs) {
      // A pair extends the current run only if its position lies right next to it; otherwise the
      // finished run is stored as a half-open interval (hence the +1) and a new run starts.
      // Example: firstBase (2,20) followed by (3,19), (4,18), (6,15) gives opening runs [2,5) and
      // [6,7) and closing runs [18,21) and [15,16).
      if (openingIntervalClosest[1] == basePair.getFirstPosition() - 1) {
        ++openingIntervalClosest[1];
      } else {
        openingRegions.add(new SimpleInterval(openingIntervalClosest[0], openingIntervalClosest[1] + 1));
        openingIntervalClosest = initOpening(basePair);
      }
      if (closingIntervalClosest[0] == basePair.getLastPosition() + 1) {
        --closingIntervalClosest[0];
      } else {
        closingRegions.add(new SimpleInterval(closingIntervalClosest[0], closingIntervalClosest[1] + 1));
        closingIntervalClosest = initClosing(basePair);
      }
    }
    // The last run on each side is still open after the loop, so it is flushed here; with an empty
    // list this gives one single-position interval per side, taken from firstBase.
    openingRegions.add(new SimpleInterval(openingIntervalClosest[0], openingIntervalClosest[1] + 1));
    closingRegions.add(new SimpleInterval(closingIntervalClosest[0], closingIntervalClosest[1] + 1));

    // Closing intervals were collected from the inside out; reverse them into increasing order
    Collections.reverse(closingRegions);

    openingRegion = new Region(openingRegions);
    closingRegion = new Region(closingRegions);

    // Opening intervals come first and closing ones after, so in the example the union is [2,5),
    // [6,7), [15,16), [18,21).
    openingRegions.addAll(closingRegions);
    region = new Region(openingRegions);
  }

  private int[] initOpening(final BasePairRnaStructureElement basePair) {
    return new int[]{basePair.getFirstPosition(), basePair.getFirstPosition()};
  }

  private int[] initClosing(final BasePairRnaStructureElement basePair) {
    return new int[]{basePair.getLastPosition(), basePair.getLastPosition()};
  }

  @Override
  public String getFeatureType() {
    return FeatureTypes.STEM;
  }

  @Override
  public int getEnergyContribution() {
    return energyContribution;
  }

  @Override
  public String getDescription() {
    return "Stem base pairs";
  }

  @Override
  public String getEnergyContributionDescription(final Sequence sequence) {
    // The sequence is not needed, because the text uses only the region and the energy.
    return getEnergyContributionDescription();
  }

  public String getEnergyContributionDescription() {
    return "Stem base pairs at " + region.toUserString() + ": " + RnaStructure.formatEnergy(energyContribution);
  }

  public String getEnergyContributionForColocation(final Colocation positions) {
    return "Stem base pairs: " + RnaStructure.formatEnergy(energyContribution);
  }

  @Override
  public double getProbability() {
    // A composite has no single probability, so NaN is returned.
    return Double.NaN;
  }

  @Override
  public Region getRegion() {
    return region;
  }

  /**
   * Gets region containing the opening base pairs
   *
   * @return Region containing the opening base pairs
   */
  public Region getOpeningRegion() {
    return openingRegion;
  }

  /**
   * Gets region containing the closing base pairs
   *
   * @return Region containing the closing base pairs
   */
  public Region getClosingRegion() {
    return closingRegion;
  }

  /**
   * Gets the depth of this stem.
   *
   * @return the depth.
   */
  public int getNestingDepth() {
    return nestingDepth;
  }

  /**
   * This composite leaves all three position arrays untouched.
   */
  @Override
  public void addReferenceToStructureLists(final RnaStructureElement[] hbondList,
                                           final RnaStructureElement[] stackingList,
                                           final RnaStructureElement[] helixList) {
    // do nothing
  }

  @Override
  public String toString() {
    return "StemBasePairs[" + region + "]";
  }
  
  @Override
  public Icon getIcon() {
    return IconLoader.loadIcon("rna_structures/stem_basepairs.png");
  }
}
