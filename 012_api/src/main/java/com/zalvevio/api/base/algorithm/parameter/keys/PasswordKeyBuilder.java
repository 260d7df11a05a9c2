/*
 * Builds password keys with no settings beyond the common ones. done() returns a PasswordKeyImpl,
 * and defaultsTo copies the given array so later changes by the caller do not reach the defaults.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

import java.util.Arrays;

public class PasswordKeyBuilder extends AbstractKeyBuilder<String, PasswordKeyBuilder> {
  
  protected PasswordKeyBuilder(AlgoParameters parameters, String uniqueKey) {
    super(parameters, uniqueKey);
  }

  protected PasswordKeyBuilder(PasswordKey copyKey) {
    super(copyKey, PasswordKeyImpl.class);
  }

  @Override
  public PasswordKey done() {
    return new PasswordKeyImpl(this);
  }

  @Override
  public PasswordKeyBuilder defaultsTo(String... defaultValues) {
    this.defaultValues = Arrays.asList(defaultValues.clone());
    return this;
  }

}
