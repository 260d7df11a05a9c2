/*
 * Pairs a fusion with its z-score and p-value. Rank and pair id are not stored here but are read
 * from and written to the wrapped Fusion.
 */
package com.zalvevio.genomics.base.algo.fusion.fusiontrack;

import com.zalvevio.genomics.base.algo.fusion.fusion.Fusion;

public class FusionTrackEntry {

  private final Fusion fusion;
  private final double zScore;
  private final double pValue;

  public FusionTrackEntry(Fusion fusion, double zScore, double pValue) {
    this.fusion = fusion;
    this.zScore = zScore;
    this.pValue = pValue;
  }

  public Fusion getFusion() {
    return fusion;
  }

  public double getZScore() {
    return zScore;
  }

  public double getPValue() {
    return pValue;
  }

  public int getFusionRank() {
    return fusion.getFusionRank();
  }

  /**
   * This mutates the shared Fusion, so every holder of that fusion object sees the new rank.
   */
  public void setFusionRank(int fusionRank) {
    fusion.setFusionRank(fusionRank);
  }

  public int getFusionPairId() {
    return fusion.getFusionPairId();
  }

  public void setFusionPairId(int fusionPairId) {
    fusion.setFusionPairId(fusionPairId);
  }
}
