package com.zalvevio.server.log.framing;

/**
 * {@link Exception} thrown when the framing (storage and cleanup) of the log fails.
 *
 */
public class LogMaintenanceException extends Exception {
  
  private static final long serialVersionUID = 6246144793200653189L;

  /**
   * Create a LogMaintenanceException around an other exception
   */
  public LogMaintenanceException(Exception e) {
    // Keeps the original exception as the cause so its stack trace is not lost.
    super(e);
  }

}
