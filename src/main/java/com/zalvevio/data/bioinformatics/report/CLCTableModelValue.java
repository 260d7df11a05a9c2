package com.zalvevio.data.bioinformatics.report;

import com.zalvevio.api.clc.datatypes.report.TableCellColorProvider;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ClcReportTableModel: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CLCTableModelValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String[] columnNames;
    public String[][] table;
    public TableCellColorProvider tableCellColorProvider;
}
