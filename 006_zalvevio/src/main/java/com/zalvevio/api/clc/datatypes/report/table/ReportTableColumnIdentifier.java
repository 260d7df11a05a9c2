/*
 * Wraps a string as the identifier of a report table column by handing it to the shared identifier
 * base class.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifierBase;

public class ReportTableColumnIdentifier extends ReportIdentifierBase {

	/**
	 * Generated
	 */
	private static final long serialVersionUID = -1460440231482951137L;

	public ReportTableColumnIdentifier(String string) {
		super(string);
	}

}
