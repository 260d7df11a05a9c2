package com.zalvevio.data.bioinformatics.report.table;

import com.zalvevio.data.AbstractValue;
import java.awt.Color;

/**
 * Saved state of ReportTableCell: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ReportTableCellValueObject extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int align;
    public Color backgroundColor;
    public Double doubleValue;
    public String formatPattern;
    public Long longValue;
    public String nanRepr;
    public String nullRepr;
    public String referObjectId;
    public String referObjectName;
    public String referReportElementIdentifier;
    public String stringValue;
    public int type;
}
