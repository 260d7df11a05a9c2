/*
 * Identifier type for table columns, built from a string; column serialization stores its string
 * form.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifierBase;

public class ReportTableColumnIdentifier extends ReportIdentifierBase
{
    private static final long serialVersionUID = -1460440231482951137L;
    
    public ReportTableColumnIdentifier(final String s) {
        super(s);
    }
}
