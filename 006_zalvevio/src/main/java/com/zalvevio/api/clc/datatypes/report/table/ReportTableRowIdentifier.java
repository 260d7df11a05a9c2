/*
 * Wraps a string as the identifier of a report table row by passing it to the shared identifier
 * base class.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifierBase;

public class ReportTableRowIdentifier extends ReportIdentifierBase {

	/**
	 * Generated 
	 */
	private static final long serialVersionUID = -6717652666832589731L;

	public ReportTableRowIdentifier(String string) {
		super(string);
	}

}
