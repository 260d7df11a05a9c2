package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

/**
 * Substructure for multi loops. May be whatever, including a sub multi loop structure.
 */
public final class MultiLoopSubRnaStructureElement extends SubRnaStructureElement {

  /**
   * Create substructure element
   *
   * @param basePair Closing base pair
   */
  public MultiLoopSubRnaStructureElement(final BasePairRnaStructureElement basePair) {
    // Only the description and icon are set here; the energy and region come from the closing base
    // pair.
    super(basePair, "Multi loop", "rna_structures/multiloop_structure.png");
  }
}
