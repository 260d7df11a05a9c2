/*
 * Turns a table model into delimited text on a byte stream: CSV uses a locale-dependent separator
 * and quoted values, TSV uses tabs and unquoted values. Each public writeCsv/writeTsv overload
 * resolves a table model and a separator, then hands off to one private writer. That writer asks
 * the plugin given at construction which columns to skip, writes an optional header line, then
 * writes one line per row. Cell text is flattened: URLs and HTML become plain text, double quotes
 * become single quotes when quoting, and control characters become spaces. Progress and
 * cancellation go through the supplied Activity.
 */
package com.zalvevio.api.clc.exportplugins;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.base.util.table.ClcTableModelTools;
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
	 * Decides which columns are skipped; the no-argument constructor uses EMPTY, whose skip model
	 * skips nothing unless parameters have been set on it.
	 */
	private final ColumnSelectableExportPlugin plugin;

	public BaseCSVWriter() {
		this(ColumnSelectableExportPlugin.EMPTY);
	}


	public BaseCSVWriter(ColumnSelectableExportPlugin plugin) {
		this.plugin = plugin;
	}

	
	/**
	 * Pattern text for Java floating-point literal forms: an optional sign, then NaN, Infinity, a
	 * decimal number with optional exponent, or a hexadecimal number with a binary p exponent,
	 * each optionally suffixed f, F, d or D; built once when the class loads.
	 */
	static final String DOUBLE_REGEXP = createDoubleRegexp();

	private static final String createDoubleRegexp() {
		final String Digit             = "(\\p{Digit}+)";
		final String HexDigit          = "(\\p{XDigit}+)";
		final String Exp               = "[eE][+-]?"+Digit;
		final String fpRegex2 =
			"[+-]?("         +"NaN|Infinity|"+
			"((("+Digit+"(\\.)?("+Digit+"?)("+Exp+")?)|"+ // _Digits_ (.)? _Digits_? _ExponentPart_?
			"(\\.("+Digit+")("+Exp+")?)|"+                // . _Digits_ _ExponentPart?
			"(("+
			"(0[xX]"+HexDigit+"(\\.)?)|"+                 // 0x _HexDigits_ (.)?
			"(0[xX]"+HexDigit+"?(\\.)"+HexDigit+")"+      // 0x _HexDigits_? . _HexDigits_
			")[pP][+-]?"+Digit+"))[fFdD]?))";             // [pP] [+-]? _Digits_ [fFdD]?
		return fpRegex2;
	}






    public void writeCsv(ClcObject object, BufferedOutputStream fos) throws IOException, PersistenceException {
        char separator = getFieldSeparator(getLocale());
        writeCsv(getClcTableModel(object), fos, separator, true, NullActivity.INSTANCE);
    }

    public void writeCsv(ClcObject object, BufferedOutputStream fos, Activity activity) throws IOException, PersistenceException {
        char separator = getFieldSeparator(getLocale());
        writeCsv(getClcTableModel(object), fos, separator, true, activity);
    }

    public void writeCsv(ClcTableModel tableModel, BufferedOutputStream fos, Activity activity) throws IOException, PersistenceException {
        writeCsv(tableModel, fos, getFieldSeparator(getLocale()), true, activity);
    }

    public void writeTsv(ClcObject object, BufferedOutputStream fos) throws IOException, PersistenceException {
        char tab = '\t';
        writeCsv(getClcTableModel(object), fos, tab, false, NullActivity.INSTANCE);
    }

    /**
     * Writes the header if any column name is non-empty, then every row until the table ends or
     * the activity asks to stop, and flushes without closing the stream, which stays with the
     * caller; a table with no columns produces no output.
     */
    private void writeCsv(ClcTableModel tableModel, BufferedOutputStream fos, char separator, boolean quotesAroundValues, Activity activity) throws IOException, PersistenceException {

        final PrintWriter out = new PrintWriter(fos);
        final BufferedWriter bufferedWriter = new BufferedWriter(out);
        final int columncount = tableModel.getColumnCount();

        // Matches whole runs of control characters, so a line break or tab inside a value becomes
        // one space and cannot split the record; in TSV mode this also keeps tabs in values from
        // acting as separators.
        final Pattern controlChars = Pattern.compile("\\p{Cntrl}+");

        activity.setProgress(0.01);
        if (0 < tableModel.getColumnCount()) {
            final ColumnSelectableExportPlugin.ColumnSkipModel skipModel = plugin.createColumnSkipModel(tableModel);

            // Header names are always enclosed in double quotes, even in TSV mode; a null name
            // adds nothing, not even a separator.
            if (!isHeaderEmpty(tableModel)) {
                StringBuilder sb = new StringBuilder();
                for (int ii = 0; ii < tableModel.getColumnCount(); ii++) {
                    if (skipModel.skip(ii)) {
                        continue;
                    }
                    String s = tableModel.getColumnName(ii);
                    if (s != null) {
                        if (sb.length() > 0) {
                            sb.append(separator);
                        }
                        if (quotesAroundValues) {
                            s = s.replace('\"', '\'');
                        }
                        final String replaceAll = controlChars.matcher(s).replaceAll(" ");
                        sb.append('\"');
                        sb.append(replaceAll);
                        sb.append('\"');
                    }
                }
                out.println(sb.toString());
            }

            final int rowsToProcess = tableModel.getRowCount();
            activity.setProgress(0.20);

            // Reused for every row and cleared after each println.
            StringBuilder sb2 = new StringBuilder();
            for (int ii = 0; ii < rowsToProcess; ii++) {
                for (int jj = 0; jj < columncount; jj++) {
                    if (skipModel.skip(jj)) {
                        continue;
                    }
                    final Object value = tableModel.getValueAt(ii, jj);
                    final String textValue = ClcTableModelTools.getValueAsDataString(value);
                    String s = "";
                    // A null cell stays as the empty string and is still written, quoted when
                    // quoting is on.
                    if (value != null) {

                        if (textValue.isEmpty()) {
                            if (value instanceof String ||
                                    value instanceof Number ||
                                    value instanceof Character ||
                                    value instanceof Boolean ||
                                    value instanceof Date) {
                                s = value.toString().trim();
                            } else {
                                // Objects without their own toString() are written as empty values
                                final StringBuilder sb = new StringBuilder(value.toString().trim());
                                // Recognises Object's default form of class name, '@' and hex hash
                                // code, for example com.example.Foo@1b6d3586, and blanks it; any
                                // other toString text is kept.
                                if (sb.indexOf("@") >= 0) {
                                    final String defString = value.getClass().getName() + "@" + Integer.toHexString(value.hashCode());
                                    if (sb.toString().equals(defString)) {
                                        sb.setLength(0);
                                    }
                                }
                                s = sb.toString();
                            }
                        } else {
                            s = textValue;
                        }
                    }

                    // A URL is reduced to the left element of the pair from getUrlString when one
                    // is returned; otherwise HTML markup is stripped, so at most one of the two
                    // applies.
                    if (HtmlTools.isURL(s)) {
                        final Pair<String, String> urlString = HtmlTools.getUrlString(s);
                        if (urlString != null) {
                            s = urlString.left();
                        }
                    } else if (HtmlTools.isHtml(s)) {
                        s = HtmlTools.removeHtml(s);
                    }
                    // Inner double quotes become single quotes so the enclosing quotes never need
                    // escaping.
                    if (quotesAroundValues) {
                        s = s.replace('\"', '\'');
                    }
                    final String replaceAll = controlChars.matcher(s).replaceAll(" ");
                    if (sb2.length() > 0) {
                        sb2.append(separator);
                    }
                    if (quotesAroundValues) {
                        sb2.append('\"');
                    }
                    sb2.append(replaceAll);
                    if (quotesAroundValues) {
                        sb2.append('\"');
                    }
                }
                out.println(sb2.toString());
                sb2.setLength(0);
                // Checked after the row is written, so output ends with a complete row; progress
                // is still set to 1.00 after stopping.
                if (activity.shouldStop()) {
                    break;
                }
                // Every 50 rows progress moves from 0.20 towards 0.95; for 200 rows at ii = 100 it
                // is 0.20 + 0.75 * 100 / 200 = 0.575.
                if (ii % 50 == 0) {
                    activity.setProgress(0.20 + 0.75 * ii / rowsToProcess);
                }
            }

            activity.setProgress(1.00);
        }
        // Flushing the BufferedWriter also flushes the PrintWriter beneath it, pushing all printed
        // lines to the stream.
        bufferedWriter.flush();
    }

    private boolean isHeaderEmpty(ClcTableModel tableModel) {
        boolean empty = true;
        for (int i = 0; i < tableModel.getColumnCount(); i++) {
            final String s = tableModel.getColumnName(i);
            if (s != null && s.length() > 0) {
                empty = false;
                break;
            }
        }
        return empty;
    }

    /**
     * Casts to Tabular, so a non-tabular object fails with ClassCastException; subclasses may
     * override to supply the table another way.
     */
    protected ClcTableModel getClcTableModel(ClcObject ob) throws PersistenceException {
        return ((Tabular)ob).getTableModel();
    }

    /**
     * Feeds getFieldSeparator; overridable so the separator need not follow the JVM default
     * locale.
     */
    protected Locale getLocale() {
        return Locale.getDefault();
    }

    /**
	 * Returns default field separator, as used e.g. for CSV files.
	 */
	public static char getFieldSeparator(Locale locale) {
		// Formats 1.2 in the locale and reads index 1, the decimal mark; when it is a comma, as in
		// German "1,2", the separator becomes a semicolon so decimals stay unambiguous, otherwise
		// a comma, as for US "1.2".
		NumberFormat nf = NumberFormat.getInstance(locale);
		char sep = nf.format(1.2).charAt(1);
		sep = (sep == ',') ? ';' : ',';
		return sep;
	}

}
