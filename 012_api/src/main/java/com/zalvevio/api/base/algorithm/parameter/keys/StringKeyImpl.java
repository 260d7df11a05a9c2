/*
 * String key that, on validation, requires a non-null value to match its pattern in full, unless
 * the pattern is the shared ANY instance.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.session.ApplicationContext;

import java.util.regex.Pattern;

final class StringKeyImpl extends AbstractStringKey implements StringKey {

  private final Pattern pattern;
  private final String patternDescription;

  StringKeyImpl(StringKeyBuilder builder) {
    super(builder);
    this.pattern = builder.pattern;
    this.patternDescription = builder.patternDescription;
  }

  @Override
  public Pattern getValuePattern() {
    return pattern;
  }

  @Override
  public String getValuePatternDescription() {
    return patternDescription;
  }

  @Override
  protected void validateNotNull(String value, ParameterValidationHandler handler, ApplicationContext context) {
    // ANY is compared by identity, and matches() needs the whole string to fit, so pattern [0-9]+
    // rejects "12a".
    if (pattern != ANY && !pattern.matcher(value).matches()) {
      handler.postInvalidParameter(patternDescription, this);
    }
  }

}
