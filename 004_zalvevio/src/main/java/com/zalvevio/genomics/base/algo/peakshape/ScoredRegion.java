/*
 * Pairs a feature with its chromosome, a profile array and a score. Equality and hashing depend
 * only on the feature. Ordering is by score first, then by region start, then by a name hash, so
 * regions can be sorted and tested for overlap.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public class ScoredRegion implements Comparable<ScoredRegion> {

  private final double[] profile;
  private final Feature feature;
  private final double score;
  private final Chromosome chromosome;

  public ScoredRegion(double[] profile, Feature feature, Chromosome chromosome, double score) {
    this.profile = profile;
    this.feature = feature;
    this.score = score;
    this.chromosome = chromosome;
  }

  public Chromosome getChromosome() {
    return chromosome;
  }

  /**
   * The hash uses only the feature, so it agrees with equals. Profile, score and chromosome are
   * ignored.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((feature == null) ? 0 : feature.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    // Two instances are equal when their features are equal, or when both features are null.
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    ScoredRegion other = (ScoredRegion) obj;
    if (feature == null) {
      if (other.feature != null) {
        return false;
      }
    } else if (!feature.equals(other.feature)) {
      return false;
    }
    return true;
  }

  public double[] getProfile() {
    return profile;
  }

  public Feature getFeature() {
    return feature;
  }

  public double getScore() {
    return score;
  }
  
  public boolean overlaps(ScoredRegion sp) {
    // A null argument counts as no overlap.
    if (sp == null) {
      return false;
    }
    final int thisStart = feature.getRegion().getFirstPos().getMin();
    final int thisEnd = feature.getRegion().getLastPos().getMax();
    final int thatStart = sp.getFeature().getRegion().getFirstPos().getMin();
    final int thatEnd = sp.getFeature().getRegion().getLastPos().getMax();

    // [a,b[ , [c,d[
    return thatStart < thisEnd && thisStart < thatEnd;
  }

  public int getStart() {
    return feature.getRegion().getFirstPos().getMin();
  }

  public int getEnd() {
    return feature.getRegion().getLastPos().getMax();
  }

  @Override
  public int compareTo(ScoredRegion o) {
    // A lower score sorts first.
    int value = Double.compare(getScore(), o.getScore());
    if (value != 0) {
      return value;
    } else if ((value = Region.ASCENDING_START_COMPARATOR.compare(o.getFeature().getRegion(), getFeature().getRegion())) == 0) {
      // Weak hash
      return Integer.compare(o.getFeature().getName().hashCode(), getFeature().getName().hashCode());
    }

    return value;
  }
}
