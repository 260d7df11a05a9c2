package com.zalvevio.rna.editors.rnasecondary.layout;

/**
 * Interface to be implemented by the layout strategy implementations.
 */
public interface RnaSecondaryStructureLayouter {
  /**
   * Builds drawing info for the structure the strategy passed when creating this layouter.
   */
  RnaSecondaryStructureDrawingInfo getLayout();
}
