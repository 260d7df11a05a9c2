package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

/**
 * Sub RNA structure for terminal stems
 */
public final class TerminalStemSubRnaStructureElement extends SubRnaStructureElement {
  /**
   * Create structure
   *
   * @param basePair Terminal base pair
   */
  public TerminalStemSubRnaStructureElement(final BasePairRnaStructureElement basePair) {
    // Only the description and icon differ from the base class; energy and region come from the
    // terminal base pair.
    super(basePair, "Stem with hairpin", "rna_structures/terminal_stem.png");
  }
}
