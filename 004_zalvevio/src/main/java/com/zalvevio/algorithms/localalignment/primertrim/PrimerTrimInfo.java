/*
 * Immutable pair of the trim points and the primer feature they came from. It reads the feature's
 * first PrimerId annotation and can expose it as a single PrimerId key-value.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.TrimPoints;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Collections;
import java.util.List;

public final class PrimerTrimInfo {
  private final TrimPoints trimPoints;
  private final Feature feature;

  public PrimerTrimInfo(TrimPoints trimPoints, Feature feature) {
    Null.check(trimPoints, feature);
    this.trimPoints = trimPoints;
    this.feature = feature;
  }

  public static PrimerTrimInfo of(TrimPoints trimPoints, Feature feature) {
    return new PrimerTrimInfo(trimPoints, feature);
  }

  public TrimPoints getTrimPoints() {
    return trimPoints;
  }

  public Feature getFeature() {
    return feature;
  }

  public List<ClcKeyValue> getKeyValues() {
    Object primerId = getPrimerId();
    // Returns a one-element list from Collections.singletonList, which cannot be modified.
    return toKeyValues(primerId);
  }

  private List<ClcKeyValue> toKeyValues(Object primerId) {
    return Collections.singletonList(new ClcKeyValue("PrimerId", primerId));
  }

  public Object getPrimerId() {
    final Object[] annotation = feature.getAnnotation("PrimerId");
    // Only an empty annotation is rejected. When there are several values, the first one is
    // returned.
    require(annotation.length != 0, "The primers in the parameter track are required to have an annotation named: PrimerId", new Object[0]);
    return annotation[0];
  }

  private void require(boolean b, String s, Object[] objects) {
    if (!b) {
      throw new IllegalArgumentException(String.format(s, objects));
    }
  }
}
