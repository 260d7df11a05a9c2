/*
 * Turns an Apache POI spreadsheet cell into an immutable ExcelCell holding the raw value, its
 * display text under the cell's data format, and a type tag. Formula cells are judged by their
 * cached result, numeric cells with a date format become ExcelDateCell, and blank cells share one
 * instance.
 */
package com.zalvevio.api.clc.util;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.Serializable;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.ss.format.CellFormat;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaError;
import org.slf4j.Logger;

public class ExcelUtil {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ExcelUtil.class);
    private static final HSSFDataFormatter DATE_FORMATTER = new HSSFDataFormatter();
    private static final ExcelCell BLANK_PARSED_CELL = new ExcelCell(null, null, ExcelCellType.BLANK);

    public static ExcelCell parseCell(final Cell cell) {
        CellType cellType = cell.getCellType();
        // Using the cached result type means a formula cell is parsed as the value it last
        // computed, not as its formula text.
        if (cellType == CellType.FORMULA) {
            cellType = cell.getCachedFormulaResultType();
        }

        // dates are stored as numeric cells, so check for them first
        if (cellType == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
            // The raw serial number is kept as the value, the date formatter gives the display
            // text, and DateUtil gives the Java date.
            double unparsed = cell.getNumericCellValue();
            Date date = DateUtil.getJavaDate(unparsed);
            String formatted = DATE_FORMATTER.formatCellValue(cell);
            return new ExcelDateCell(unparsed, formatted, date);
        }

        // Built from the style's data format string and used for numeric, string, formula and
        // boolean cells; error cells use POI's error text instead.
        final CellFormat format = CellFormat.getInstance(cell.getCellStyle().getDataFormatString());

        switch (cellType) {
            case NUMERIC: {
                double numericValue = cell.getNumericCellValue();
                String formattedNumericValue = format.apply(numericValue).text;
                return new ExcelCell(numericValue, formattedNumericValue, ExcelCellType.NUMERIC);
            }
            case STRING: {
                String stringValue = cell.getStringCellValue();
                String formattedStringValue = format.apply(stringValue).text;
                return new ExcelCell(stringValue, formattedStringValue, ExcelCellType.STRING);
            }
            case BLANK: {
                // One shared blank instance works because ExcelCell fields are final.
                return BLANK_PARSED_CELL;
            }
            // Reached only when the cached result type is itself FORMULA; the value is then the
            // formula text.
            case FORMULA: {
                String cellFormula = cell.getCellFormula();
                String formattedCellFormula = format.apply(cellFormula).text;
                return new ExcelCell(cellFormula, formattedCellFormula, ExcelCellType.FORMULA);
            }
            case BOOLEAN: {
                boolean booleanValue = cell.getBooleanCellValue();
                String formattedBoolean = format.apply(booleanValue).text;
                return new ExcelCell(booleanValue, formattedBoolean, ExcelCellType.BOOLEAN);
            }
            case ERROR: {
                byte errorCellValue = cell.getErrorCellValue();
                String formattedError = FormulaError.forInt(errorCellValue).getString();
                return new ExcelCell(errorCellValue, formattedError, ExcelCellType.ERROR);
            }
            // _NONE throws, while any type not listed is logged and treated as blank.
            case _NONE: {
                throw new IllegalArgumentException("Unexpected cell type " + cellType);
            }
            default:
                LOGGER.warn("Unexpected cell type " + cellType);
                return BLANK_PARSED_CELL;
        }
    }

    public static class ExcelCell {

        private final Serializable value;
        private final String formatted;
        private final ExcelCellType type;

        public ExcelCell(Serializable value, String formatted, ExcelCellType parsedCellType) {
            this.value = value;
            this.formatted = formatted;
            this.type = parsedCellType;
        }

        public Serializable getValue() {
            return value;
        }

        public String getFormatted() {
            return formatted;
        }

        public ExcelCellType getType() {
            return type;
        }

        @Override
        public String toString() {
            // The text is printed once when the value is a String equal to it; otherwise both
            // appear, e.g. a numeric 0.5 shown as 50% gives "0.5 from 50%".
            if (formatted.equals(value)) {
                return formatted;
            } else {
                return value + " from " + formatted;
            }
        }

    }

    public static class ExcelDateCell extends ExcelCell {

        private final Date date;

        public ExcelDateCell(double value, String formatted, Date date) {
            // The value passed up is the spreadsheet's numeric date serial, tagged DATE; the Java
            // date is kept separately.
            super(value, formatted, ExcelCellType.DATE);
            this.date = date;
        }

        public Date getDate() {
            return date;
        }

        @Override
        public String toString() {
            // Adds the Java date in parentheses after the base text.
            return super.toString() + " (" + date + ")";
        }
    }

    public enum ExcelCellType {
        BLANK, DATE, BOOLEAN, NUMERIC, STRING, ERROR, FORMULA
    }
}
