package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import javax.swing.Icon;

/**
 * Indicate that the implementer is an element of an RNA structure.
 * 
 */
public interface RnaStructureElement {

  /**
   * Get the contribution of this element to the free energy of the structure.
   * 
   * @return the energy contribution to the free energy of the structure
   */
  public int getEnergyContribution();

  /**
   * Get the probability of this element.
   * 
   * @return the probability of this element.
   */
  public double getProbability();

  /**
   * Get a verbose description of the element.
   * 
   * @return the verbose description of the element.
   */
  public String getDescription();

  /**
   * Get a verbose description of the contribution to the energy of this
   * element.
   * 
   * @param originalSequence the original (unfolded) sequence.
   * @return the verbose description of the energy contribution to this element.
   */
  public String getEnergyContributionDescription(Sequence originalSequence);

  /**
   * Get the region this element describes.
   * 
   * @return a region describing the part of the sequence for which this element
   *         is applied.
   */
  public Region getRegion();

  /**
   * Indicate to what lists this element belongs to.
   * 
   * @param elements a reference to all the elements.
   * @param loopsAndStems the array of loops and stems.
   * @param elementsWithEnergyContribution the array of elements contributing
   *        to the folding energy.
   */
  public void addReferenceToStructureLists(RnaStructureElement[] elements,
                                           RnaStructureElement[] loopsAndStems,
                                           RnaStructureElement[] elementsWithEnergyContribution);

  /**
   * Get a textual description of the kind of feature.
   * 
   * @return a textual description of the feature.
   */
  public String getFeatureType();

  /**
   * Get the icon for the features.
   * 
   * @return the icon.
   */
  public Icon getIcon();
}
