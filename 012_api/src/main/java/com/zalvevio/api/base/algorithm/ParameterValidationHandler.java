/*
 * Receives the problems found while validating parameters, each tied to one or more parameter
 * keys.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;

public interface ParameterValidationHandler {

  /**
   * Turns each problem into an IllegalArgumentException, so validation stops at the first one, and
   * drops warnings. Messages for missing and invalid parameters start with the key's short
   * description, while the inconsistent-parameters message is used as given and its keys are
   * ignored.
   */
  public static final ParameterValidationHandler ILLEGAL_ARGUMENT_EXCEPTION_THROWER = new ParameterValidationHandler() {

    @Override
    public void postInconsistentParameters(String message, Key<?>... keys) {
      throw new IllegalArgumentException(message);
    }

    @Override
    public void postMissingParameter(Key<?> key) {
      throw new IllegalArgumentException(key.getShortDescription() + " is missing required value");
    }

    @Override
    public void postInvalidParameter(String message, Key<?> key) {
      throw new IllegalArgumentException(key.getShortDescription() + " " + message);
    }

    @Override
    public void postWarning(String message, Key<?>... keys) {
    }

  };

  public void postInconsistentParameters(String message, Key<?>... keys);

  public void postMissingParameter(Key<?> key);

  public void postInvalidParameter(String message, Key<?> key);

  public void postWarning(String message, Key<?>... keys);

}
