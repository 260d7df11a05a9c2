/*
 * Unchecked exception the report builders throw for duplicate or unfinished builders and missing
 * content.
 */
package com.zalvevio.api.clc.report.builder;

public class ReportBuilderException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ReportBuilderException(String message) {
		super(message);
	}
}
