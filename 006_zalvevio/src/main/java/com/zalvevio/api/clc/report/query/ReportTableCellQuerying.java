/*
 * Wraps one table cell and reads its value either strictly or leniently. The get methods require
 * both the value's type tag and its Java class to match the requested kind, and throw
 * ReportQueryingException on a mismatch. The tryGet methods run the same two checks but return
 * null instead. NULL_INSTANCE stands for a cell that was not found: its tryGet methods return null
 * and its strict getters throw ReportQueryingTryThenNotTryException. The constructor is
 * package-private, so instances come from package code such as the table querying class.
 */
package com.zalvevio.api.clc.report.query;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableDecimalCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableLongCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableStringCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableValueType;
import com.zalvevio.api.clc.util.SuppressFBWarnings;

import java.awt.Color;

@SuppressFBWarnings(
        value = "NP_BOOLEAN_RETURN_NULL",
        justification = "Disagree with FindBugs on this one. Null for unknown is preferrable over randomly picking e.g. false."
)
public class ReportTableCellQuerying {
    /**
     * An instance that when calling 'tryGet' methods will result in null. Its 'get' methods
     * fail with {@link ReportQueryingTryThenNotTryException}.
     */
    public static final ReportTableCellQuerying NULL_INSTANCE = new NullReportTableCellQuerying();
    
    private final ReportTableCell cell;
    
    ReportTableCellQuerying(ReportTableCell cell) {
        this.cell = cell;
    }
    
    /**
     * Strict typed getters: a cell of another kind is an error here, not a null.
     */
    public Double getDecimal() throws ReportQueryingException {
        ReportTableDecimalCellValue value = checkTypeAndCast(
                ReportTableValueType.DECIMAL, ReportTableDecimalCellValue.class);
        return value.getValue();
    }
    
    public Long getLong() {
        ReportTableLongCellValue value = checkTypeAndCast(ReportTableValueType.LONG,
                ReportTableLongCellValue.class);
        return value.getValue();
    }
    
    public String getString() {
        ReportTableStringCellValue value = checkTypeAndCast(ReportTableValueType.STRING,
                ReportTableStringCellValue.class);
        return value.getValue();
    }
    
    /**
     * Lenient typed getters: a cell of another kind gives null, which callers cannot tell apart
     * from a value that is itself null.
     */
    public Double tryGetDecimal() throws ReportQueryingException {
        ReportTableDecimalCellValue value = tryCheckTypeAndCast(
                ReportTableValueType.DECIMAL, ReportTableDecimalCellValue.class);
        if (value != null)
            return value.getValue();
        return null;
    }
    
    public Long tryGetLong() {
        ReportTableLongCellValue value = tryCheckTypeAndCast(ReportTableValueType.LONG,
                ReportTableLongCellValue.class);
        if (value != null) {
            long longValue = value.getValue();
            return longValue;
        }
        return null;
    }
    
    public String tryGetString() {
        ReportTableStringCellValue value = tryCheckTypeAndCast(ReportTableValueType.STRING,
                ReportTableStringCellValue.class);
        if (value != null)
            return value.getValue();
        return null;
    }
    
    public Object getValue() {
        // No type check is made, so this returns whatever object the cell value holds.
        return cell.getValue()
                .getValue();
    }
    
    public Color getBackgroundColor() {
        return cell.getBackgroundColor();
    }
    
    public ReportTableCell get() {
        return cell;
    }
    
    /**
     * The enum tag is checked first and the concrete class second. Example: a DECIMAL cell read
     * with getLong fails on the tag with "Expected type LONG, got DECIMAL"; a LONG-tagged value
     * that is not a ReportTableLongCellValue fails on the class check.
     */
    private <T> T checkTypeAndCast(ReportTableValueType expectedType, Class<T> expectedClass) {
        ReportTableCellValue value = cell.getValue();
        ReportTableValueType type = value.getType();
        if (expectedType != type)
            throw new ReportQueryingException("Expected type " + expectedType + ", got "
                    + type);
        if (!expectedClass.isInstance(value))
            throw new ReportQueryingException(
                    "Expected " + expectedClass.getName() + ", got " + value);
        return expectedClass.cast(value);
    }
    
    /**
     * Mirrors checkTypeAndCast step for step, so the strict and lenient getters accept exactly the
     * same cells; keep the two in step when changing either.
     */
    private <T> T tryCheckTypeAndCast(ReportTableValueType expectedType, Class<T> expectedClass) {
        ReportTableCellValue value = cell.getValue();
        ReportTableValueType type = value.getType();
        if (expectedType != type)
            return null;
        if (!expectedClass.isInstance(value))
            return null;
        return expectedClass.cast(value);
    }
    
    /**
     * Built with a null cell, this subclass overrides the six typed getters so that none of them
     * reads a cell.
     */
    private static class NullReportTableCellQuerying extends ReportTableCellQuerying {
        NullReportTableCellQuerying() {
            super(null);
        }
        
        @Override
        public Double getDecimal() throws ReportQueryingException {
            // Strict getters throw rather than return null, so using a strict getter on the result
            // of a try lookup fails at once with a distinct exception type.
            throw new ReportQueryingTryThenNotTryException();
        }
        
        @Override
        public Long getLong() {
            throw new ReportQueryingTryThenNotTryException();
        }
        
        @Override
        public String getString() {
            throw new ReportQueryingTryThenNotTryException();
        }
        
        @Override
        public Double tryGetDecimal() throws ReportQueryingException {
            return null;
        }
        
        @Override
        public Long tryGetLong() {
            return null;
        }
        
        @Override
        public String tryGetString() {
            return null;
        }
    }
}
