package com.zalvevio.api.base.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>An exceptionhandler that collects any exception passed to it.
 * Flushing will write the exceptions to another handler.
 * 
 */
public class CollectingExceptionHandler implements ExceptionHandler {
	
	/**
	 * Exceptions are kept in arrival order and passed on in that order.
	 */
	private final List<Exception> exceptions=new ArrayList<Exception>();


	@Override
	public void handleException(Exception exception) {
		exceptions.add(exception);
	}

	
	/**
	 * This method transfer all the exceptions collected to another {@link ExceptionHandler}.
	 * This {@link CollectingExceptionHandler} will become empty after this.
	 * @param anotherHandler
	 */
	public void flushTo(ExceptionHandler anotherHandler) {
		for(Exception exception : exceptions) {
			anotherHandler.handleException(exception);
		}
		// This runs only after every exception was handed on. If anotherHandler throws part way,
		// nothing is cleared, including the exceptions already delivered.
		exceptions.clear();
	}
	
}
