/*
 * Long-valued key that reads and writes its values in the shared AlgoParameters under its unique
 * key. Every write rebuilds the stored parameter with a value definition carrying min and max, and
 * validation checks each value against those same bounds.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Mapper;

import java.util.List;

final class LongKeyImpl extends AbstractKey<Long> implements LongKey {

  /**
   * Formats values for the user with grouping separators, for example 1234567 becomes "1,234,567"
   * in an English locale.
   */
  static final Mapper<Long, String> NUMBER_MAPPER = new Mapper<Long, String>() {
    @Override
    public String getMappingOf(Long source) {
      return KeysFormatting.formatLong(source);
    }
  };
  private final Long min;
  private final Long max;

  LongKeyImpl(LongKeyBuilder builder) {
    super(Long.class, builder);
    this.min = builder.min;
    this.max = builder.max;
  }

  @Override
  public Long getMin() {
    return min;
  }

  @Override
  public Long getMax() {
    return max;
  }

  /**
   * The lower bound is checked first, so a value below min reports only that. The message depends
   * on the bound: min 0 and value -3 give "cannot be negative", while min 5 and value 2 give "must
   * be at least 5".
   */
  @Override
  protected void validateNotNull(Long value, ParameterValidationHandler handler, ApplicationContext context) {
    long n = value;
    if (min != null && n < min) {
      if (min == 0) {
        handler.postInvalidParameter("cannot be negative", this);
      } else if (min == 1) {
        handler.postInvalidParameter("must be positive", this);
      } else {
        handler.postInvalidParameter(String.format("must be at least %d", min), this);
      }
    } else if (max != null && max < n) {
      if (max == 0) {
        handler.postInvalidParameter("cannot be positive", this);
      } else if (max == -1) {
        handler.postInvalidParameter("must be negative", this);
      } else {
        handler.postInvalidParameter(String.format("can be at most %d", max), this);
      }
    }
  }

  @Override
  public Long get() {
    return (Long) parameters.getLongParameter(uniqueKey).getValue();
  }

  @Override
  public List<Long> getAll() {
    return parameters.getLongParameter(uniqueKey).getValues();
  }

  @Override
  protected void write(Long value) {
    parameters.putLongParameter(uniqueKey, pf.createLongParameter(option, shortDescription, longDescription,
        pf.createLongParameterValueDefinition(min, max), isMandatory, value));

  }

  @Override
  public void writeAll(List<Long> values) {
    parameters.putLongParameter(uniqueKey, pf.createLongParameter(option, shortDescription, longDescription,
        pf.createLongParameterValueDefinition(min, max), isMandatory, values));
  }
}
