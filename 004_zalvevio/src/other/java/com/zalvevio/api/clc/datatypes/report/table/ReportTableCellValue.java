/*
 * Base for typed cell contents: each subclass reports its kind, exposes its boxed value, and
 * copies that value into the matching field of a serialization value object.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import com.zalvevio.data.bioinformatics.report.table.ReportTableCellValueObject;

import java.io.Serializable;

public abstract class ReportTableCellValue implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    public abstract Object getValue();
    
    public abstract void writeValue(final ReportTableCellValueObject p0);
    
    public abstract ReportTableValueType getType();
}
