/*
 * Reports summary figures of a sequence list, namely length bounds, feature types and annotation
 * keys, together with a version number.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.list;

import java.util.Set;

public interface SequenceListStatistics {

  /**
   * Flag constants; the first two are the single-bit values 1 and 1<<1 = 2.
   */
  public static final int KNOWS_ANNOTATION_KEYS = 1;
  public static final int KNOWS_MIN_SEQ_LENGTH = 1<<1;
  public static final int KNOWS_MAX_SEQ_LENGTH = 0;
  public static final int KNOWS_FEATURE_TYPES = 0;

  public int getVersion();

  public int getMinSequenceLength();

  public int getMaxSequenceLength();

  public Set<String> getFeatureTypes();

  public Set<Object> getAnnotationKeys();

}
