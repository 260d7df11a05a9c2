/*
 * Wraps a map from data objects to paired distance results and keeps the given map by reference.
 * EMPTY is a shared instance backed by an immutable empty map.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.genomics.base.pairdist.PairDistResult;

import java.util.Collections;
import java.util.Map;

public class PairedDistanceMap {
  public static final PairedDistanceMap EMPTY = new PairedDistanceMap(Collections.emptyMap());
  private final Map<? extends ClcObject, PairDistResult> map;

  public PairedDistanceMap(Map<? extends ClcObject, PairDistResult> map) {
    this.map = map;
  }

  public Map<? extends ClcObject, PairDistResult> getMap() {
    return map;
  }

  public boolean isEmpty() {
    return map.isEmpty();
  }
}
