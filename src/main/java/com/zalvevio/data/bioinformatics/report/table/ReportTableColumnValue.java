package com.zalvevio.data.bioinformatics.report.table;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ReportTableColumn: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ReportTableColumnValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String caption;
    public String identifier;
}
