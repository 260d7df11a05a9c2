package com.zalvevio.data.bioinformatics.report.table;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumn;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRow;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of ReportTable: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ReportTableValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List<ReportTableColumn> columns;
    public List<ReportTableRow> rows;
}
