package com.zalvevio.api.clc.report.builder;

/**
 * <p>
 * A builder exception that signifies that there already exists
 * a report element in the current container under construction
 * with the supplied element identifier.
 * </p>
 * 
 */
public class ReportBuilderDuplicateIdentifierException extends ReportBuilderException {
	/**
	 * Subclass of ReportBuilderException, so handlers for the base type also catch duplicate
	 * identifiers.
	 */
	private static final long serialVersionUID = 1L;

	public ReportBuilderDuplicateIdentifierException(String message) {
		super(message);
	}
}
