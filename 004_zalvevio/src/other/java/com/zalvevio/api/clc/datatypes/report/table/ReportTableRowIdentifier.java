/*
 * Identifier type for table rows, built from a string; row serialization stores its string form.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifierBase;

public class ReportTableRowIdentifier extends ReportIdentifierBase
{
    private static final long serialVersionUID = -6717652666832589731L;
    
    public ReportTableRowIdentifier(final String s) {
        super(s);
    }
}
