package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary;

import java.util.List;

/**
 * Indicate that the implementer is a colocation of several RnaStructureElements
 *
 */
public interface Colocation extends RnaStructureElement {
  /**
   * Add a colocated element
   * @param colocated element to add
   */
  public void addColocatedElement(Colocatable colocated);
  /**
   * Get the different colocated elements.
   * @return the different colocated elements.
   */
  public List<Colocatable> getColocatedElements();
}
