/*
 * Sentinel breakpoint distance used when the two breakpoints lie on different chromosomes.
 */
package com.zalvevio.genomics.base.algo.fusion.fusiontrack;

public class FusionTrackConstants {

  public static final int BREAKPOINT_DISTANCE_DIFFERENT_CHROMOSOME = -1;
}
