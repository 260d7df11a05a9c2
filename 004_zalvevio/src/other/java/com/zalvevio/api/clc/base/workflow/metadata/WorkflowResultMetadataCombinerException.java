/*
 * An unchecked exception for combiner failures, so the combiner's declared throws do not force
 * callers to catch it.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

public class WorkflowResultMetadataCombinerException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public WorkflowResultMetadataCombinerException(String message, Throwable cause) {
    super(message, cause);
  }

  public WorkflowResultMetadataCombinerException(String message) {
    super(message);
  }

}
