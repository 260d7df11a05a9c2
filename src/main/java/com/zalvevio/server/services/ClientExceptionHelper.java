package com.zalvevio.server.services;

import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Prepares exceptions for clients that cannot read a Java stack trace, such as the web
 * administrative interface.
 */
public final class ClientExceptionHelper {

	private ClientExceptionHelper() {
	}

	/**
	 * Stores the exception's stack trace, with its causes, as text on the exception itself.
	 */
	public static void applyStringStackTrace(ServiceException e) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		printWriter.flush();
		e.setStackTraceString(writer.toString());
	}
}
