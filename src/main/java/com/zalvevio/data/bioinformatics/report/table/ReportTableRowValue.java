package com.zalvevio.data.bioinformatics.report.table;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of ReportTableRow: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ReportTableRowValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List<ReportTableCell> cells;
    public String identifier;
}
