/*
 * Routes an exception by its cause: a wrapper around another Exception is logged and its cause is
 * handed back to the register for dispatch. In every other case the backup handler receives the
 * original exception unchanged.
 */
package com.zalvevio.base.exception;

import com.zalvevio.api.base.exception.ExceptionHandler;
import com.zalvevio.api.base.exception.ExceptionHandlerRegister;
import com.zalvevio.api.base.logging.ClcLogger;

import org.slf4j.Logger;

public class UnwrappingExceptionHandler implements ExceptionHandler {
   private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, UnwrappingExceptionHandler.class);
   private final ExceptionHandlerRegister register;
   private final ExceptionHandler backupExceptionHandler;

   public UnwrappingExceptionHandler(
         final ExceptionHandlerRegister exceptionHandlerRegister,
         final ExceptionHandler backupExceptionHandler
   ) {
      this.register = exceptionHandlerRegister;
      this.backupExceptionHandler = backupExceptionHandler;
   }

   @Override
   public void handleException(final Exception e) {
      final Throwable cause = e.getCause();
      // A null cause, or a cause that is an Error rather than an Exception, fails this test; a
      // wrapper around an OutOfMemoryError, for example, goes to the backup handler.
      if (cause instanceof Exception) {
         assert cause != null;
         LOGGER.info("Unwrapping: ", e);
         register.handleException((Exception) cause);
      } else {
         backupExceptionHandler.handleException(e);
      }
   }
}
