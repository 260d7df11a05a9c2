/*
 * Decimal cell content: a Double that may be null, with an optional format pattern and text for
 * NaN values. writeValue copies only the number. The cell's writeReplace copies the pattern and
 * NaN text after casting on the DECIMAL type reported here.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import com.zalvevio.data.bioinformatics.report.table.ReportTableCellValueObject;

public class ReportTableDecimalCellValue extends ReportTableCellValue
{
    private static final long serialVersionUID = 1L;
    private final Double value;
    private final String formatPattern;
    private final String nanRepr;
    
    public ReportTableDecimalCellValue(final Double value, final String formatPattern, final String nanRepr) {
        this.value = value;
        this.formatPattern = formatPattern;
        this.nanRepr = nanRepr;
    }
    
    public ReportTableDecimalCellValue(final Double value) {
        this(value, null, null);
    }
    
    @Override
    public Double getValue() {
        return this.value;
    }
    
    public String getFormatPattern() {
        return this.formatPattern;
    }
    
    @Override
    public void writeValue(final ReportTableCellValueObject reportTableCellValueObject) {
        reportTableCellValueObject.doubleValue = this.value;
    }
    
    @Override
    public ReportTableValueType getType() {
        return ReportTableValueType.DECIMAL;
    }
    
    public String getNaNRepresentation() {
        return this.nanRepr;
    }
}
