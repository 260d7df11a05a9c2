/*
 * Unchecked error raised when a strict getter is called on the null cell querying instead of one
 * of its try getters.
 */
package com.zalvevio.api.clc.report.query;

//SUPPRESS CHECKSTYLE DesignForExtension FOR 1 LINE
public class ReportQueryingTryThenNotTryException extends ReportQueryingException
{
	private static final long serialVersionUID = 1L;

	public ReportQueryingTryThenNotTryException()
	{
		super("It is not permitted to try and then not try");				
	}
	
}
