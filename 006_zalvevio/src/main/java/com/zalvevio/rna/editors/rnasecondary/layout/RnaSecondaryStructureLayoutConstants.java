/*
 * Holds shared numeric constants for secondary-structure layout.
 */
package com.zalvevio.rna.editors.rnasecondary.layout;

public final class RnaSecondaryStructureLayoutConstants {

  /**
   * Base symbol diameter, in layout units before scaling.
   */
  public static final double SCALABLE_SYMBOL_DIAMETER = 15.0;

  private RnaSecondaryStructureLayoutConstants() {}
}
