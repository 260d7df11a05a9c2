/*
 * Unchecked exception thrown when a serialized auxiliary-values entry is malformed.
 */
package com.zalvevio.genomics.base.workflow.multiplex;

public class MultiPlexAuxiliaryValuesSerializeException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public MultiPlexAuxiliaryValuesSerializeException(String message) {
    super(message);
  }
}
