/*
 * Immutable holder of three variation filter flags, filled by VariationDetectionTools from the
 * stored parameters and written back by it; toString lists all three.
 */
package com.zalvevio.api.genomics.base.algo.variation;

public class VariationFilters {
  public final boolean bothDirections;

  public final boolean ionTorrent454Correction;

  public final boolean ignoreVariantsInNonSpecificRegions;

  /**
   * Older two-flag form; it leaves ignoreVariantsInNonSpecificRegions false.
   */
  public VariationFilters(
      final boolean bothDirections, final boolean ionTorrent454Correction) {
    this(bothDirections, ionTorrent454Correction, false);
  }


  public VariationFilters(
      final boolean bothDirections,
      final boolean ionTorrent454Correction,
      final boolean ignoreVariantsInNonSpecificRegions) {
    this.bothDirections = bothDirections;
    this.ionTorrent454Correction = ionTorrent454Correction;
    this.ignoreVariantsInNonSpecificRegions = ignoreVariantsInNonSpecificRegions;
  }

  @Override
  public String toString() {
    return
        "VariationFilters [bothDirections=" + bothDirections + ", ionTorrent454Correction=" + ionTorrent454Correction +
        ", ignoreVariantsInNonSpecificRegions=" + ignoreVariantsInNonSpecificRegions + "]";
  }

}
