/*
 * Unchecked exception the builders throw when a begin or end control uses an operation they do not
 * support.
 */
package com.zalvevio.progene.base.workflow.control.split;

class SubWorkflowBuilderException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public SubWorkflowBuilderException(String message, Throwable cause) {
    super(message, cause);
  }

  public SubWorkflowBuilderException(String message) {
    super(message);
  }

  public SubWorkflowBuilderException(Throwable cause) {
    super(cause);
  }

}
