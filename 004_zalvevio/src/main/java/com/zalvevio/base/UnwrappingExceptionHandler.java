package com.zalvevio.base;

import com.zalvevio.api.base.exception.ExceptionHandler;
import com.zalvevio.api.base.exception.ExceptionHandlerRegister;
import com.zalvevio.api.base.logging.ClcLogger;

import org.slf4j.Logger;

/**
 * Exception handler which passes the cause of an exception on to the
 * registered handlers if that cause is an Exception, and otherwise hands the
 * exception to a fallback handler.
 */
public class UnwrappingExceptionHandler implements ExceptionHandler {

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, UnwrappingExceptionHandler.class);

	private final ExceptionHandlerRegister exceptionHandlerRegister;
	private final ExceptionHandler fallbackHandler;

	public UnwrappingExceptionHandler(ExceptionHandlerRegister exceptionHandlerRegister,
	    ExceptionHandler fallbackHandler) {
		super();
		this.exceptionHandlerRegister = exceptionHandlerRegister;
		this.fallbackHandler = fallbackHandler;
	}

	@Override
	public void handleException(Exception e) {
		Throwable cause = e.getCause();
		// instanceof is false for null, so an exception with no cause, or whose cause is an Error
		// or other non-Exception Throwable, goes to the fallback unchanged.
		if (!(cause instanceof Exception)) {
			fallbackHandler.handleException(e);
		} else {

			assert cause != null;
			
			logger.info("Unwrapping: ", e);
			// Only the cause is passed to the registered handlers. The wrapper itself is logged
			// here and not passed on.
			exceptionHandlerRegister.handleException((Exception) cause);
		}
	}

}
