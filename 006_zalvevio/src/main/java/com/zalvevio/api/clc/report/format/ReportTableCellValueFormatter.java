/*
 * Turns a report table cell into display text, choosing the rendering from the value's type.
 * Decimals and longs use a DecimalFormat built from the value's pattern or a default, and strings
 * pass through unchanged. Missing values and non-finite decimals fall back to representations set
 * on the cell or value, or to "N/A".
 */
package com.zalvevio.api.clc.report.format;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableDecimalCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableLongCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableStringCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableValueType;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ReportTableCellValueFormatter {


  public static final String DEFAULT_NAN_REPRESENTATION = "N/A";
  public static final String DEFAULT_NULL_REPRESENTATION = "N/A";
  public static final int DEFAULT_MINIMUM_FRACTION_DIGITS = 2;
  public static final int DEFAULT_MAXIMUM_FRACTION_DIGITS = 2;

  /**
   * A cell with no value object, or with a value object whose inner value is null, gets the cell's
   * null representation. If that is also null, it gets "N/A".
   */
  public String format(ReportTableCell cell){
    ReportTableCellValue value = cell.getValue();
    if(value != null && value.getValue() != null) {
      ReportTableValueType type = value.getType();
      switch (type){
        case DECIMAL:
          return formatDecimal((ReportTableDecimalCellValue)value);
        case LONG:
          return formatLong((ReportTableLongCellValue)value);
        case STRING:
          return ((ReportTableStringCellValue)value).getValue();
        default:
          // Only DECIMAL, LONG and STRING are handled; any other type throws.
          throw new IllegalArgumentException("Unexpected type of value " + type);
      }
    }else{
      String nullRepr = cell.getNullRepresentation();
      return nullRepr != null ? nullRepr : DEFAULT_NULL_REPRESENTATION;
    }
  }

  public static String formatDecimal(ReportTableDecimalCellValue value){
    double doubleValue = value.getValue();
    // NaN and both infinities share the NaN representation. For example, 1.0/0 gives "N/A" unless
    // the value defines its own text.
    if(Double.isNaN(doubleValue) || Double.isInfinite(doubleValue)){
      String nanRepr = value.getNaNRepresentation();
      return nanRepr != null ? nanRepr : DEFAULT_NAN_REPRESENTATION;
    }
    String pattern = value.getFormatPattern();
    DecimalFormat numberFormat = getDecimalFormat(pattern);
    return numberFormat.format(doubleValue);
  }

  /**
   * A null pattern selects the two-decimal default. Otherwise the pattern is applied to a
   * default-locale number format, so separators still follow the default locale. A new instance is
   * built on every call.
   */
  public static DecimalFormat getDecimalFormat(String pattern){
    if(pattern == null){
      return getDefaultDecimalFormat();
    }else{
      DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getNumberInstance();
      numberFormat.applyPattern(pattern);
      return numberFormat;
    }
  }

  /**
   * Both fraction-digit limits are 2, so 3.14159 prints as 3.14 and 2 prints as 2.00, using
   * default-locale symbols and DecimalFormat's default half-even rounding.
   */
  public static DecimalFormat getDefaultDecimalFormat(){
    DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getNumberInstance();
    numberFormat.setMinimumFractionDigits(DEFAULT_MINIMUM_FRACTION_DIGITS);
    numberFormat.setMaximumFractionDigits(DEFAULT_MAXIMUM_FRACTION_DIGITS);
    return numberFormat;
  }

  /**
   * This path is reached from format only when the inner value is non-null, and the Long is then
   * formatted as a number.
   */
  public static String formatLong(ReportTableLongCellValue value){
    Long longValue = value.getValue();
    String formatPattern = value.getFormatPattern();
    NumberFormat numberFormat = getLongFormat(formatPattern);
    return numberFormat.format(longValue);
  }

  public static NumberFormat getLongFormat(String pattern){
    if(pattern == null){
      return getDefaultLongFormat();
    }else {
      DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getNumberInstance();
      numberFormat.applyPattern(pattern);
      return numberFormat;
    }
  }

  /**
   * Integer instance of the default locale, with grouping separators and no fraction digits.
   */
  public static NumberFormat getDefaultLongFormat(){
    return NumberFormat.getIntegerInstance();
  }

}
