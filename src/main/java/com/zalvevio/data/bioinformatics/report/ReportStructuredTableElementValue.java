package com.zalvevio.data.bioinformatics.report;

import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ReportStructuredTableElement: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ReportStructuredTableElementValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String identifier;
    public int printMaxColumns;
    public boolean printRepeatLeftColumn;
    public ReportTable reportTable;
}
