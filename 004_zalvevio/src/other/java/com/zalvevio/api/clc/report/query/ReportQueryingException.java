/*
 * Unchecked base error for report queries, so callers need not catch it despite the throws
 * clauses.
 */
package com.zalvevio.api.clc.report.query;

//SUPPRESS CHECKSTYLE IndentationCheck FOR 1 LINE
public class ReportQueryingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ReportQueryingException(String message) {
		super(message);
	}
	
}
