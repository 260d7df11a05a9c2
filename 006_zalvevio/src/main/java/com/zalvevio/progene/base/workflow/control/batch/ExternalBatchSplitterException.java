/*
 * Checked exception for a split that cannot go ahead, such as a wrong count of batching or primary
 * inputs or an unknown batch mode.
 */
package com.zalvevio.progene.base.workflow.control.batch;

public class ExternalBatchSplitterException extends Exception {
  private static final long serialVersionUID = 1L;

  public ExternalBatchSplitterException(String message, Throwable cause) {
    super(message, cause);
  }

  public ExternalBatchSplitterException(String message) {
    super(message);
  }
}
