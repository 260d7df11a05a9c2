package com.zalvevio.data.bioinformatics.report;

import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ReportTableElement: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ReportTableElementValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String caption;
    public boolean fixedLeftCol;
    public String identifier;
    public int maxColumns;
    public ClcObject originLink;
    public ClcReportTableModel table;
}
