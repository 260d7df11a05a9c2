/*
 * Second identifier type over the same string; the class check in equals keeps it apart from
 * ReportElementIdentifier.
 */
package com.zalvevio.api.free.datatypes.report.identifier;

/**
 * See the superclass for documentation.
 * 
 * 
 */
public class ReportIdentifier extends ReportIdentifierBase {

	private static final long serialVersionUID = -4935456388572837490L;

	public ReportIdentifier(String string) {
		super(string);
	}
}
