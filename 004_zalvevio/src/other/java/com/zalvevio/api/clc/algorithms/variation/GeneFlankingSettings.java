package com.zalvevio.api.clc.algorithms.variation;

/**
 * Specifies if/how gene flanking polymorphisms are annotated and reported.
 *
 */
public class GeneFlankingSettings {
  /** Don't annotate/report any gene flanking annotation. */
  public final static GeneFlankingSettings NO_FLANKING = new GeneFlankingSettings(0,0);
  
  /**
   * Both distances are in bases and never negative; 0 disables flanking on that side.
   */
  private final int upstreamFlankingBases;
  private final int downstreamFlankingBases;

  /**
   * Create a new gene flanking settings with the given parameters.
   *
   * @param upstreamFlankingBases maximum distance to gene for upstream
   * flanking. E.g. how far (in bases) from gene start that variants should be
   * annotated as upstream gene variant
   * @param downstreamFlankingBases maximum distance to gene for downstream
   * flanking. E.g. how far (in bases) from gene end that variants should be
   * annotated as downstream gene variant
   *
   * @throws IllegalArgumentException if any of the values are negative.
   */
  public GeneFlankingSettings(int upstreamFlankingBases, int downstreamFlankingBases) {
    // Rejected here so every instance, including NO_FLANKING, holds non-negative distances.
    if (upstreamFlankingBases < 0) {
      throw new IllegalArgumentException("Upstream flanking bases cannot be negative: " + upstreamFlankingBases);
    }
    if (downstreamFlankingBases < 0) {
      throw new IllegalArgumentException("Downstream flanking bases cannot be negative: " + downstreamFlankingBases);
    }
    this.upstreamFlankingBases = upstreamFlankingBases;
    this.downstreamFlankingBases = downstreamFlankingBases;
  }

  /**
   * Returns maximum distance to gene for upstream flanking. E.g. how far (in
   * bases) from gene start that variants should be annotated as upstream gene
   * variant.
   */
  public int getUpstreamFlankingBases() {
    return upstreamFlankingBases;
  }

  /**
   * Returns maximum distance to gene for downstream flanking. E.g. how far (in
   * bases) from gene end that variants should be annotated as downstream gene
   * variant.
   */
  public int getDownstreamFlankingBases() {
    return downstreamFlankingBases;
  }
  
  /**
   * True if either side is nonzero. Example: (0, 500) gives true and NO_FLANKING gives false.
   * Flanking selection is skipped entirely when this is false.
   */
  public boolean isAnyGeneFlanking() {
    return (upstreamFlankingBases != 0) || (downstreamFlankingBases != 0);
  }
}
