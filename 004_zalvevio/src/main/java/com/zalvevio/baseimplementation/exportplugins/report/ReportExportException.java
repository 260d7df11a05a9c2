package com.zalvevio.baseimplementation.exportplugins.report;

/**
 * Unchecked exception for failures during report export.
 */
public class ReportExportException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * Constructor to create a new {@code ReportExportException} with the specified detail
   * message and specified cause.
   *
   * @param message the detail message.
   * @param cause   the specified underlying cause of this exception.
   */
  public ReportExportException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructor to create a new {@code ReportExportException} with the specified detail
   * message and {@code null} underlying cause.
   *
   * @param message the detail message.
   */
  public ReportExportException(String message) {
    super(message);
  }

  /**
   * Constructor to create a new {@code ReportExportException} with a {@code null} detail
   * message and the specified underlying cause.
   *
   * @param cause the specified underlying cause of this exception.
   */
  public ReportExportException(Throwable cause) {
    super(cause);
  }
}
