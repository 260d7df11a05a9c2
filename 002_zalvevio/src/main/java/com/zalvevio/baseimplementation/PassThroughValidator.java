/*
 * Performs no checks: validate returns true whatever code, flag or topic it gets.
 */
package com.zalvevio.baseimplementation;

public class PassThroughValidator {
  public boolean validate(String code, boolean antivirus, String topic) {
    return true;
  }
}
