package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import javax.swing.Icon;

/**
 * Sub RNA structure. A structure enclosed by a base pair.
 */
public abstract class SubRnaStructureElement implements CompositeRnaStructureElement {

  /**
   * Closing base pair
   */
  private final BasePairRnaStructureElement basePair;
  /**
   * Human readable description
   */
  private final String description;
  /**
   * Name of icon file
   */
  private final String iconFileName;

  /**
   * Create sub structure element
   *
   * @param basePair     Closing base pair
   * @param description  Human readable description
   * @param iconFileName Name of icon file
   */
  public SubRnaStructureElement(final BasePairRnaStructureElement basePair,
                                final String description,
                                final String iconFileName) {
    // basePair must be non-null, because the energy, region and toString all read it.
    this.basePair = basePair;
    this.description = description;
    this.iconFileName = iconFileName;
  }

  /**
   * {@inheritDoc}
   *
   * @return {@code null}
   */
  @Override
  public final String getFeatureType() {
    // Sub-structures have no feature type.
    return null;
  }

  /**
   * Gets the energy contribution of the enclosed structure.
   *
   * @return the energy contribution.
   */
  @Override
  public final int getEnergyContribution() {
    // This is the energy of everything enclosed by the pair, not the energy of the pair itself.
    return basePair.getEnergyOfEnclosedStructure();
  }

  /**
   * Gets the description.
   *
   * @return the description.
   */
  @Override
  public final String getDescription() {
    return description;
  }

  /**
   * Gets the energy contribution description.
   *
   * @return the description.
   */
  public final String getEnergyContributionDescription() {

    // The text is built from getRegion, which is the closing base pair's region.
    final String contributionDescription = description
        + " at "
        + getRegion().toUserString()
        + ": "
        + RnaStructure.formatEnergy(getEnergyContribution());
    return contributionDescription;
  }

  @Override
  public final String getEnergyContributionDescription(final Sequence sequence) {
    return getEnergyContributionDescription();
  }

  public final String getEnergyContributionForColocation(final Colocation positions) {
    return "Substructure: " + RnaStructure.formatEnergy(getEnergyContribution());
  }

  /**
   * {@inheritDoc}
   *
   * @return {@link Double#NaN}
   */
  @Override
  public final double getProbability() {
    return Double.NaN;
  }

  /**
   * Gets the region.
   *
   * @return the region.
   */
  @Override
  public final Region getRegion() {
    // Delegates to the closing base pair, so the region always matches it.
    return basePair.getRegion();
  }

  /**
   * Empty operation.
   */
  @Override
  public final void addReferenceToStructureLists(final RnaStructureElement[] hbondList,
                                                 final RnaStructureElement[] stackingList,
                                                 final RnaStructureElement[] helixList) {
    // do nothing
  }

  @Override
  public String toString() {
    return "Substructure[" + basePair + "]";
  }

  @Override
  public final Icon getIcon() {
    return IconLoader.loadIcon(iconFileName);
  }
}
