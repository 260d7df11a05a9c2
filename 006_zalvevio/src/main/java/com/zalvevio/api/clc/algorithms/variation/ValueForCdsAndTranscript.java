/*
 * Holds a CDS feature, a transcript feature and a value of any type in final fields set once by
 * the constructor, so each holder keeps the same three references for its life.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.ArrayList;
import java.util.List;

/**
 * A value for each CDS and (overlapping) transcript that it is on.
 */
public class ValueForCdsAndTranscript<V> {
  private final Feature cds;
  private final Feature transcript;
  private final V value;

  public ValueForCdsAndTranscript(Feature cds, Feature transcript, V value) {
    super();
    this.cds = cds;
    this.transcript = transcript;
    this.value = value;
  }

  public Feature getCds() {
    return cds;
  }

  public Feature getTranscript() {
    return transcript;
  }

  public V getValue() {
    return value;
  }

  /**
   * Returns the values in list order, with a result sized to the input; an empty list gives an
   * empty list, and null values are kept.
   */
  public static <T> List<T> getValues(List<ValueForCdsAndTranscript<T>> list) {
    final List<T> result = new ArrayList<T>(list.size());
    for (ValueForCdsAndTranscript<T> each : list)
      result.add(each.getValue());
    return result;
  }
}
