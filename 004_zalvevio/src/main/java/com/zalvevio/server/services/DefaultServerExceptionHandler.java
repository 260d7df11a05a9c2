package com.zalvevio.server.services;

import com.zalvevio.api.base.exception.ExceptionHandler;

import javax.servlet.ServletContext;

/**
 * Default exception handler
 * Logs error to servlet context log (that logging itself can be configured in servlet container)
 */
public class DefaultServerExceptionHandler implements ExceptionHandler{

	private ServletContext servletContext;
	
	public DefaultServerExceptionHandler(ServletContext servletContext)
	{
		this.servletContext = servletContext;
	}
	
	/**
	 * Only logs to the servlet context log. The exception is not rethrown, so the caller carries
	 * on.
	 */
	public void handleException(Exception e) {
		servletContext.log("Handled by DefaultServerExceptionHandler", e);
		
	}

}
