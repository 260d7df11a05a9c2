/*
 * Reads a typed value out of one report table cell. Strict getters check the cell value's type tag
 * and then its class, and throw ReportQueryingException on a mismatch. Try getters return null on
 * a mismatch instead. NULL_INSTANCE stands for a missing cell: its try getters return null and its
 * strict getters throw ReportQueryingTryThenNotTryException. Both paths read the cell's value
 * object without a null check, so the cell must hold one.
 */
package com.zalvevio.api.clc.report.query;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableDecimalCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableLongCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableStringCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableValueType;
import com.zalvevio.api.clc.util.SuppressFBWarnings;

@SuppressFBWarnings(
		value = "NP_BOOLEAN_RETURN_NULL",
		justification = "Disagree with FindBugs on this one. Null for unknown is preferrable over randomly picking e.g. false."
		)
public class ReportTableCellQuerying {
	
	/**
	 * Shared by callers as the result for an absent cell; it wraps no cell, so only its overriding
	 * methods may run.
	 */
	public static final ReportTableCellQuerying NULL_INSTANCE = new NullReportTableCellQuerying();

	
	private final ReportTableCell cell;

	

	/**
	 * Package-private, so instances come from the query classes of this package.
	 */
	ReportTableCellQuerying(ReportTableCell cell) {
		this.cell = cell;
	}

	
	
	public Double getDecimal() throws ReportQueryingException {
		ReportTableDecimalCellValue value = checkTypeAndCast(ReportTableValueType.DECIMAL, ReportTableDecimalCellValue.class);
		return value.getValue();
	}
	
	public Long getLong() {
		ReportTableLongCellValue value = checkTypeAndCast(ReportTableValueType.LONG, ReportTableLongCellValue.class);
		return value.getValue();
	}
	
	public String getString() {
		ReportTableStringCellValue value = checkTypeAndCast(ReportTableValueType.STRING, ReportTableStringCellValue.class);
		return value.getValue();
	}
	
	public Double tryGetDecimal() throws ReportQueryingException {
		ReportTableDecimalCellValue value = tryCheckTypeAndCast(ReportTableValueType.DECIMAL, ReportTableDecimalCellValue.class);
		if (value != null) {
			return value.getValue();
		} else {
			return null;
		}
	}
	
	public Long tryGetLong() {
		ReportTableLongCellValue value = tryCheckTypeAndCast(ReportTableValueType.LONG, ReportTableLongCellValue.class);
		if (value != null) {
			// longValue unboxes, so a LONG cell whose stored value is null throws
			// NullPointerException here, whereas getLong returns that null.
			return value.getValue().longValue();
		} else {
			return null;
		}
	}
	
	public String tryGetString() {
		ReportTableStringCellValue value = tryCheckTypeAndCast(ReportTableValueType.STRING, ReportTableStringCellValue.class);
		if (value != null) {
			return value.getValue();
		} else {
			return null;
		}
	}
	
	private <T> T checkTypeAndCast(ReportTableValueType type, Class<T> clazz) {
		ReportTableCellValue value = cell.getValue();
		ReportTableValueType actualType = value.getType();

		// The tag is checked before the class, so a DECIMAL tag on a value object of another class
		// still fails, with the class message.
		if (type != actualType) {
			throw new ReportQueryingException("Expected type " + type + ", got " + actualType);
		}
		
		if (!clazz.isInstance(value)) {
			throw new ReportQueryingException("Expected " + clazz.getName() + ", got " + value);
		}

		return clazz.cast(value);
	}
	
	private <T> T tryCheckTypeAndCast(ReportTableValueType type, Class<T> clazz) {
		ReportTableCellValue value = cell.getValue();
		ReportTableValueType actualType = value.getType();

		// A mismatch gives null, the same as a null stored value, so callers cannot tell the two
		// apart.
		if (type != actualType) {
			return null; 
		}
		
		if (!clazz.isInstance(value)) {
			return null; 
		}

		return clazz.cast(value);
	}
	
	
	
	
	private static class NullReportTableCellQuerying extends ReportTableCellQuerying {

		NullReportTableCellQuerying() {
			// Passes no cell; every public getter below is overridden, so the missing cell is
			// never read.
			super(null);
		}
		
		
		@Override
		public Double getDecimal() throws ReportQueryingException {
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
