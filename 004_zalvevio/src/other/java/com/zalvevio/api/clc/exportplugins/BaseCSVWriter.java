/*
 * Writes a tabular object's table model to a byte stream as delimited text, one line per row. The
 * public writeCsv overloads choose a separator from the locale and quote every field. The
 * separator is a semicolon where the decimal mark is a comma, otherwise a comma. writeTsv uses a
 * tab and leaves data fields unquoted. All of these end in the private writeCsv, which takes
 * column selection from the plugin's skip model and reports progress and checks for cancellation
 * through the Activity. Subclasses can override how the table model is obtained and which locale
 * is used.
 */
package com.zalvevio.api.clc.exportplugins;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.base.util.table.ClcTableModelTools;
import com.zalvevio.api.base.util.table.LongTableString;
import com.zalvevio.api.base.util.table.MultiValueLongTableString;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class BaseCSVWriter {

    /**
     * Supplies the column skip model; the no-argument constructor uses the shared EMPTY plugin.
     */
    private final ColumnSelectableExportPlugin plugin;

    public BaseCSVWriter() {
        this(ColumnSelectableExportPlugin.EMPTY);
    }

    public BaseCSVWriter(ColumnSelectableExportPlugin plugin) {
        this.plugin = plugin;
    }

    static final String DOUBLE_REGEXP = createDoubleRegexp();

    /**
     * Builds a pattern for a signed floating-point literal, each form with an optional f/F/d/D
     * suffix: NaN, Infinity, decimal forms with an optional fraction and exponent, or hexadecimal
     * forms with a binary p exponent. Every inner group captures, so group numbers shift if a
     * branch is added.
     */
    private static final String createDoubleRegexp() {
        final String Digits     = "(\\p{Digit}+)";
        final String HexDigits  = "(\\p{XDigit}+)";
        final String Exp        = "[eE][+-]?"+Digits;
        return
                ("[+-]?("+ // Optional sign character
                        "NaN|"+           // "NaN" string
                        "Infinity|"+      // "Infinity" string

                        // Digits ._opt Digits_opt ExponentPart_opt FloatTypeSuffix_opt
                        "((("+Digits+"(\\.)?("+Digits+"?)("+Exp+")?)|"+

                        // . Digits ExponentPart_opt FloatTypeSuffix_opt
                        "(\\.("+Digits+")("+Exp+")?)|"+

                        // Hexadecimal strings
                        "((" +
                        // 0[xX] HexDigits ._opt BinaryExponent FloatTypeSuffix_opt
                        "(0[xX]"+HexDigits+"(\\.)?)|" +

                        // 0[xX] HexDigits_opt . HexDigits BinaryExponent FloatTypeSuffix_opt
                        "(0[xX]"+HexDigits+"?(\\.)"+HexDigits+")" +

                        ")[pP][+-]?" + Digits + "))" +
                        "[fFdD]?))");
    }


    public void writeCsv(ClcObject clcObject, BufferedOutputStream os) throws IOException, PersistenceException {
        final Locale locale = getLocale();
        char separator = getFieldSeparator(locale);
        ClcTableModel clcTableModel = getClcTableModel(clcObject);
        writeCsv(clcTableModel, os, separator, true, NullActivity.INSTANCE);
    }

    public void writeCsv(ClcObject clcObject, BufferedOutputStream os, Activity activity) throws IOException, PersistenceException {
        final Locale locale = getLocale();
        char separator = getFieldSeparator(locale);
        ClcTableModel clcTableModel = getClcTableModel(clcObject);
        writeCsv(clcTableModel, os, separator, true, activity);
    }

    public void writeCsv(ClcTableModel clcTableModel, BufferedOutputStream os, Activity activity) throws IOException, PersistenceException {
        final Locale locale = getLocale();
        char separator = getFieldSeparator(locale);
        writeCsv(clcTableModel, os, separator, true, activity);
    }

    public void writeTsv(ClcObject clcObject, BufferedOutputStream os) throws IOException, PersistenceException {
        // Tab character; the false argument leaves data fields unquoted, though header names are
        // still wrapped in double quotes.
        char separator = 9;
        ClcTableModel clcTableModel = getClcTableModel(clcObject);
        writeCsv(clcTableModel, os, separator, false, NullActivity.INSTANCE);
    }

    /**
     * Writes an optional header, then one line per row, leaving out the columns the skip model
     * rejects. Nothing is written when there are no columns, but the flush still runs. The stream
     * is flushed but not closed, so the caller owns it.
     */
    private void writeCsv(final ClcTableModel clcTableModel, final BufferedOutputStream os, final char separator, boolean quoteValues, Activity activity) throws IOException, PersistenceException {
        final PrintWriter pw = new PrintWriter(os);
        final BufferedWriter writer = new BufferedWriter(pw);
        final int columnCount = clcTableModel.getColumnCount();
        final int rowCount;

        // Each run of control characters, including CR and LF, becomes one space, so every row
        // stays on a single line.
        final Pattern pattern = Pattern.compile("\\p{Cntrl}+");

        activity.setProgress(0.01);

        int column;
        int row;
        String columnName;
        Object value;
        StringBuilder sb;
        String line;
        String temp;
        String stringValue;
        String stringValueAsData;

        if (clcTableModel.getColumnCount() > 0) {
            final ColumnSelectableExportPlugin.ColumnSkipModel csm = plugin.createColumnSkipModel(clcTableModel);

            // The header is written only if at least one column name is non-empty.
            if (!isHeaderEmpty(clcTableModel)) {
                sb = new StringBuilder();

                for (column = 0; column < clcTableModel.getColumnCount(); column++) {
                    if (csm.skip(column)) {
                        continue;
                    }
                    columnName = clcTableModel.getColumnName(column);
                    // A null name is dropped together with its separator, so the header can have
                    // fewer fields than the data rows.
                    if (columnName != null) {
                        if (sb.length() > 0) {
                            sb.append(separator);
                        }
                        if (quoteValues) {
                            // Double quotes become single quotes instead of being escaped, so a
                            // quoted field never contains the quote character.
                            columnName = columnName.replace('"', '\'');
                        }
                        line = columnName;
                        temp = pattern.matcher(line).replaceAll(" ");
                        sb.append('"');
                        sb.append(temp);
                        sb.append('"');
                    }
                }

                line = sb.toString();
                pw.println(line);
            }

            rowCount = clcTableModel.getRowCount();
            activity.setProgress(0.2);
            sb = new StringBuilder();
            for (row = 0; row < rowCount; row++) {


                for (column = 0; column < columnCount; column++) {
                    if (csm.skip(column)) {
                        continue;
                    }
                    value = clcTableModel.getValueAt(row, column);
                    stringValueAsData = ClcTableModelTools.getValueAsDataString(value);
                    // Turns the value into text in this order: null gives an empty field, a
                    // non-empty data string wins, known simple types go through getValueAsString,
                    // and anything else uses toString.
                    if (value == null) {
                        stringValue = "";
                    } else if (!stringValueAsData.isEmpty()) {
                        stringValue = stringValueAsData;
                    } else if (value instanceof String || value instanceof Number
                            || value instanceof Character || value instanceof Boolean
                            || value instanceof Date || value instanceof MultiValueLongTableString
                            || value instanceof LongTableString) {
                        stringValue = ClcTableModelTools.getValueAsString(value).trim();
                    } else {
                        stringValue = value.toString().trim();
                        if (0 <= stringValue.indexOf('@')) {
                            //object's toString starts with class's name
                            if (stringValue.equals(value.getClass().getName() + "@" + Integer.toHexString(value.hashCode()))) {
                                stringValue = "";
                            }
                        }
                    }
                    // A URL is replaced by the left part of the pair from getUrlString when one is
                    // returned; other HTML is stripped to its text.
                    if (HtmlTools.isURL(stringValue)) {
                        Pair<String, String> pair = HtmlTools.getUrlString(stringValue);
                        if (pair != null) {
                            stringValue = pair.left();
                        }
                    } else if (HtmlTools.isHtml(stringValue)) {
                        stringValue = HtmlTools.removeHtml(stringValue);
                    }

                    if (quoteValues) {
                        stringValue = stringValue.replace('"', '\'');
                    }
                    line = stringValue;
                    temp = pattern.matcher(line).replaceAll(" ");
                    if (sb.length() > 0) {
                        sb.append(separator);
                    }
                    if (quoteValues) {
                        sb.append('"');
                    }
                    sb.append(temp);
                    if (quoteValues) {
                        sb.append('"');
                    }
                }
                line = sb.toString();
                pw.println(line);
                // One builder is reused for all rows; without the reset each line would repeat the
                // previous rows.
                sb.setLength(0);

                // Checked after the row is printed, so a stop leaves only complete lines in the
                // output.
                if (activity.shouldStop()) {
                    break;
                }
                // Progress runs from 0.2 to 0.95 over the rows and is updated on row 0 and every
                // 50th row: row 50 of 200 gives 0.2 + 0.75 * 50 / 200 = 0.3875. After the loop or
                // a stop it is set to 1.0.
                if (row % 50 == 0) {
                    activity.setProgress(0.2 + 0.75 * row / (double) rowCount);
                }
            }
            activity.setProgress(1.0);
        }
        // The BufferedWriter wraps the PrintWriter that received every line, so flushing it pushes
        // them into os.
        writer.flush();
    }

    private boolean isHeaderEmpty(ClcTableModel clcTableModel) {
        int column;
        String columnName;
        for (column = 0; column < clcTableModel.getColumnCount(); column++) {
            columnName = clcTableModel.getColumnName(column);
            if (columnName != null) {
                if (columnName.length() > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    protected ClcTableModel getClcTableModel(ClcObject clcObject) throws PersistenceException {
        // Assumes the object is Tabular; any other type fails with a ClassCastException.
        return ((Tabular) clcObject).getTableModel();
    }

    protected Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * Formats 1.2 in the locale and checks the decimal mark at index 1. A locale that gives "1,2"
     * gets ';' so that decimals are not split, and one that gives "1.2" gets ','.
     */
    public static char getFieldSeparator(final Locale locale) {
        char separator;
        final String formatedNumber = NumberFormat.getInstance(locale).format(1.2);
        separator = ',';
        if (formatedNumber.charAt(1) == ',') {
            separator = ';';
        }
        return separator;
    }
}
