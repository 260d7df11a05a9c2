/*
 * Identifier for report elements; because equals compares runtime classes, it never equals a
 * ReportIdentifier with the same string.
 */
package com.zalvevio.api.free.datatypes.report.identifier;

/**
 * See the superclass for documentation.
 * 
 * 
 */
public class ReportElementIdentifier extends ReportIdentifierBase {

	private static final long serialVersionUID = 8872741914438817160L;

	public ReportElementIdentifier(String string) {
		super(string);
	}

}
