/*
 * Collects the settings for a plain string key: a value pattern with its message and an optional
 * value separator such as StringKeySeparators.COMMA. done() passes them to StringKeyImpl, and the
 * copy constructor takes the pattern and description from an existing key.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.util.MapperTools;

import java.util.Arrays;
import java.util.regex.Pattern;

public final class StringKeyBuilder extends AbstractKeyBuilder<String, StringKeyBuilder> {

  /**
   * Left as StringKey.ANY, the pattern check in StringKeyImpl is skipped entirely.
   */
  Pattern pattern = StringKey.ANY;
  String patternDescription;

  public StringKeyBuilder(AlgoParameters parameters, String uniqueKey) {
    super(parameters, uniqueKey);
    this.userFormatter = MapperTools.idMapper();
  }

  public StringKeyBuilder(StringKey copyKey) {
    super(copyKey, StringKeyImpl.class);
    this.pattern = copyKey.getValuePattern();
    this.patternDescription = copyKey.getValuePatternDescription();
  }


  @Override
  public StringKeyBuilder defaultsTo(String... defaults) {
    this.defaultValues = Arrays.asList(defaults.clone());
    return this;
  }

  public final StringKeyBuilder withValueSeparator(char separator) {
    this.valueSeparator = separator;
    return this;
  }

  /**
   * patternDescription becomes the message posted for any value that does not match the pattern.
   */
  public StringKeyBuilder matching(Pattern pattern, String patternDescription) {
    this.pattern = pattern;
    this.patternDescription = patternDescription;
    return this;
  }

  @Override
  public StringKey done() {
    return new StringKeyImpl(this);
  }
}
