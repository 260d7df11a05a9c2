/*
 * Defines a typed cell payload: its type, its raw value, how it writes itself into a serialized
 * value object, and the content comparison that cell equality uses.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import com.zalvevio.data.bioinformatics.report.table.ReportTableCellValueObject;

import java.io.Serializable;

public abstract class ReportTableCellValue implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    public abstract ReportTableValueType getType();

    public abstract Object getValue();
    public abstract void writeValue(ReportTableCellValueObject to);

    public abstract boolean sameContentsAs(ReportTableCellValue that);
    
}
