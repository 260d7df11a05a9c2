/*
 * Whole-number cell content: a Long that may be null, plus an optional format pattern. Only the
 * number goes out through writeValue. The cell's writeReplace copies the pattern itself after
 * casting on the LONG type reported here.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import com.zalvevio.data.bioinformatics.report.table.ReportTableCellValueObject;

public class ReportTableLongCellValue extends ReportTableCellValue
{
    private static final long serialVersionUID = 1L;
    private final Long value;
    private final String formatPattern;
    
    public ReportTableLongCellValue(final Long value, final String formatPattern) {
        this.value = value;
        this.formatPattern = formatPattern;
    }
    
    public ReportTableLongCellValue(final Long n) {
        this(n, null);
    }
    
    @Override
    public Long getValue() {
        return this.value;
    }
    
    public String getFormatPattern() {
        return this.formatPattern;
    }
    
    @Override
    public ReportTableValueType getType() {
        return ReportTableValueType.LONG;
    }
    
    @Override
    public void writeValue(final ReportTableCellValueObject reportTableCellValueObject) {
        reportTableCellValueObject.longValue = this.value;
    }
}
