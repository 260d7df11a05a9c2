/*
 * Collects the settings for a long-valued key: optional bounds and defaults. done() hands the
 * builder to LongKeyImpl, which copies min and max; the copy constructor starts from an existing
 * key's bounds.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

import java.util.Arrays;

public final class LongKeyBuilder extends AbstractKeyBuilder<Long, LongKeyBuilder> {

  Long min;
  Long max;

  public LongKeyBuilder(AlgoParameters parameters, String uniqueKey) {
    super(parameters, uniqueKey);
    this.userFormatter = LongKeyImpl.NUMBER_MAPPER;
  }

  public LongKeyBuilder(LongKey copyKey) {
    super(copyKey, LongKeyImpl.class);
    this.min = copyKey.getMin();
    this.max = copyKey.getMax();
  }

  @Override
  public LongKeyBuilder defaultsTo(Long... defaults) {
    this.defaultValues = Arrays.asList(defaults.clone());
    return this;
  }

  @Override
  public LongKey done() {
    return new LongKeyImpl(this);
  }

  /**
   * Either bound may be null for no limit, and their order is checked only when both are given, so
   * minMax(5L, 3L) throws while minMax(5L, null) is accepted.
   */
  public LongKeyBuilder minMax(Long min, Long max) {
    if (min != null && (max != null && max < min)) {
      throw new IllegalArgumentException("Cannot define minMax with max < min");
    }
    this.min = min;
    this.max = max;
    return this;
  }
}
