package com.zalvevio.baseimplementation.exportplugins.report;

/**
 * Unchecked exception that carries only a cause, with no message of its own.
 */
public class ReportWrapperException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * Constructor to create a new {@code ReportWrapperException} with the specified
   * underlying cause.
   *
   * @param cause   the specified underlying cause of this exception.
   */
  public ReportWrapperException(Throwable cause) {
    super(cause);
  }
}
