/*
 * Text cell content; the string may be null, as it is for a cell built from NullType.STRING.
 * getType reports STRING, which gives a left default alignment and means no format pattern is
 * written on serialization.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import com.zalvevio.data.bioinformatics.report.table.ReportTableCellValueObject;

public class ReportTableStringCellValue extends ReportTableCellValue
{
    private static final long serialVersionUID = 1L;
    private final String value;
    
    public ReportTableStringCellValue(final String value) {
        this.value = value;
    }
    
    @Override
    public String getValue() {
        return this.value;
    }
    
    @Override
    public void writeValue(final ReportTableCellValueObject reportTableCellValueObject) {
        reportTableCellValueObject.stringValue = this.value;
    }
    
    @Override
    public ReportTableValueType getType() {
        return ReportTableValueType.STRING;
    }
}
