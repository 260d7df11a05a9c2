/*
 * Defines a deprecated unchecked exception carrying only a caller-supplied message, with no cause
 * attached.
 */
package com.zalvevio.api.base.algorithm;

@Deprecated
public class AlgoExecutionValidationException extends RuntimeException {
  
  private static final long serialVersionUID = 1L;
  
  public AlgoExecutionValidationException(String msg) {
    super(msg);
  }
}
