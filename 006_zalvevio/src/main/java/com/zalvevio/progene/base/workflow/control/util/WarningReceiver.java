package com.zalvevio.progene.base.workflow.control.util;

import com.zalvevio.api.base.session.ApplicationContext;

import org.slf4j.Logger;

/**
 * Interface for warning receiving. Allows to pick a 'strict mode'
 * if run in 'debug mode'
 */
public interface WarningReceiver {
  /**
   * Standard Logging can be used if failure is not wanted
   */
  WarningReceiver LOGGING = new DefaultWarningReceiver();

  /**
   * Failing behavior can be picked  if failure is a desired behavior
   */
  WarningReceiver FAILING = new FailingWarningReceiver();


  /**
   * In debug mode every warning throws; otherwise it is only logged.
   */
  static WarningReceiver getDefault() {
    if (ApplicationContext.DEBUGMODE) {
      return FAILING;
    }
    return LOGGING;
  }

  /**
   * Implementations may throw an unchecked exception instead of returning.
   */
  void warn(Logger logger, String message);

  /**
   * Default variant , which simply logs
   */
  class DefaultWarningReceiver implements WarningReceiver {

    @Override
    public void warn(Logger logger, String message) {
      logger.warn(message);//default behavior
    }
  }

  /**
   * Strict variant which triggers an unchecked exception at warning
   */
  class FailingWarningReceiver implements WarningReceiver {

    @Override
    public void warn(Logger logger, String message) {
      logger.warn(message);//default behavior
      // Logs first so the message is recorded even if the exception is caught.
      throw new UnexpectedWarningException(message);
    }

    public static class UnexpectedWarningException extends RuntimeException {

      private static final long serialVersionUID = 1L;

      public UnexpectedWarningException(String message) {
        super(message);
      }
    }
  }
}
