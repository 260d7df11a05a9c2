/*
 * Writes every tabular object in the selection as an HTML page. The page starts with a fixed head
 * that styles header cells, then gives each tabular object an h1 with its name and a bordered
 * table. Columns are filtered by the ColumnSkipModel from the superclass, applied the same way to
 * the header row and to each data row so cells stay aligned. Cell text goes through truncate and
 * escapeHtml before it is written. The writer is closed at the end, which also closes the caller's
 * stream.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.table.ClcTableModelTools;
import com.zalvevio.api.clc.exportplugins.ColumnSelectableExportPlugin;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/**
 * Saves entries from the given table as HTML.
 */
public class HtmlExportPlugin extends ColumnSelectableExportPlugin {

    public static final String HTML_EXPORT_KEY = "html_export";
    public static final String PLUGIN_GROUP = "free";

    @Override
    public String getName() {
        return "HTML";
    }

    public String getDescription() {
        return "Export tables and tabular information in HTML";
    }

    @Override
	public double getVersion() {
        return 1.2;
    }

    @Override
	public String getClassKey() {
        return HTML_EXPORT_KEY;
    }

    protected ClcTableModel tableModelOf(ClcObject tabular) {
        return ((Tabular) tabular).getTableModel();
    }

    protected boolean isTabular(ClcObject clcObject) {
        return clcObject instanceof Tabular;
    }

    public boolean canExport(Class<?>[] types) {
        // Only null is rejected here; an empty array passes the loop without a failing element and
        // returns true.
        if (types == null)
            return false;

        for (Class<?> type : types) {
            if (!isTabularClass(type))
                return false;
        }

        return true;
    }

    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"html"}, "HTML Format (.html)");
    }

    /**
     * truncate string to at most 32765 characters.
     */
    public String truncate(String s) {
        // Strings of 32765 or more characters are cut to exactly 32765; for example a
        // 40000-character value keeps its first 32765.
        if (s.length() < 32765)
            return s;
        else
            return s.substring(0, 32765);
    }

    /**
     * @return right adjusted string representation of the given value.
     */
    static String formatDouble(double value, int numSignifiantDigits) {
        if (Double.isNaN(value)) {
            return "NaN";
        }

        // Building from Double.toString gives the shortest decimal form of the double, so setScale
        // rounds that text rather than the exact binary value.
        BigDecimal bigD = new BigDecimal(Double.toString(value));

        // The second argument is a number of decimal places, not significant digits: 1.2345678
        // with 5 becomes 1.23457, and 0.5 stays 0.5.
        bigD = bigD.setScale(numSignifiantDigits, RoundingMode.HALF_UP);
        // Converting back to double drops trailing zeros, so 2.50000 prints as 2.5; Double's
        // string form also switches to exponent notation for very large or very small values.
        String s = bigD.doubleValue() + "";

        // Left-pads with spaces to at least five characters; for example 2.5 gets two leading
        // spaces.
        while (s.length() < 5)
            s = " " + s;
        return s;
    }

    public String numberCell(Number number) {
        // Only Double is rounded, to five decimal places; Integer, Long and other Number types
        // print with their own toString.
        if (number instanceof Double)
            return "<td>" + formatDouble(((Double) number).doubleValue(), 5) + "</td>";
        else
            return "<td>" + number + "</td>";
    }

    char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    public boolean isDigit(char c) {
        boolean isDigit = false;
        // Only ASCII 0 to 9 count, unlike Character.isDigit, which also accepts other Unicode
        // digits.
        for (char digit : digits) {
            if (c == digit) {
                isDigit = true;
                break;
            }
        }
        return isDigit;
    }

    private static String escapeHtml(String s) {
        // Ampersands are replaced first so that the ampersands inside the later entities are not
        // escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public String objectCell(Object o) {
        String s = o.toString();

        // Leading digits followed by '-' or '/' are written quoted
        boolean isGenomePosFormat = false;
        // Scanning happens only for text of at least two characters that starts with a digit and
        // contains a '-' or '/' somewhere.
        if (s.length() > 1 && isDigit(s.charAt(0)) && (s.contains("-") || s.contains("/"))) {
            int i = 0;

            // Skips the run of leading digits; the character right after it decides. For example
            // 1200-1500 and 3/4 are quoted, but 12a-4 is not, because 'a' follows the digits.
            while (i < s.length() && isDigit(s.charAt(i))) {
                i++;
            }

            if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '/')) {
                isGenomePosFormat = true;
            }
        }

        if (isGenomePosFormat) {
            // The quotes are written as &quot; entities around the escaped, truncated text.
            return "<td>&quot;" + escapeHtml(truncate(s)) + "&quot;</td>";
        } else {
            return "<td>" + escapeHtml(truncate(s)) + "</td>";
        }
    }

    public String headerCell(Object o) {
        return "<td class=\"header\"><b>" + escapeHtml(truncate(o.toString())) + "</b></td>";
    }

    public String emptyCell() {
        return "<td></td>";
    }

    public String emptyHeaderCell() {
        return "<td class=\"header\"></td>";
    }

    @Override
    public boolean doExport(ClcObject[] outputObjects, BufferedOutputStream bos,
                            Map<String, Object> properties, Activity activity)
            throws IOException, PersistenceException, InterruptedException {

        // PrintWriter on a raw stream encodes with the default charset; closing this writer at the
        // end closes bos as well.
        BufferedWriter out = new BufferedWriter(new PrintWriter(bos));

        out.write("<html>\n");
        out.write("<head>\n");
        out.write("<style type=\"text/css\">\n"); // start style sheet
        out.write("td.header { background-color:yellow; }\n");
        out.write("</style>\n");
        out.write("</head>\n");
        out.write("<body>\n");

        for (int i = 0; i < outputObjects.length; ++i) {
            // Checked before each object, so a stop request takes effect between tables rather
            // than in the middle of one.
            activity.checkStop();

            ClcObject item = outputObjects[i];

            // Non-tabular objects are skipped and produce no heading.
            if (!isTabular(item)) {
                continue;
            }

            out.write("<h1>" + escapeHtml(String.valueOf(item.getName())) + "</h1>");
            out.write("<table border=\"1\">\n");

            ClcTableModel model = tableModelOf(item);
            // The same skipper serves the header and every row, keeping the columns aligned.
            ColumnSkipModel skipper = createColumnSkipModel(model);

            out.write("<tr>\n");
            for (int j = 0; j < model.getColumnCount(); ++j) {
                if (skipper.skip(j))
                    continue;

                String colName = model.getColumnName(j);
                // A null column name still writes an empty header cell, so the header has one cell
                // for each kept column.
                if (colName != null) {
                    out.write(headerCell(colName));
                } else {
                    out.write(emptyHeaderCell());
                }
            }
            out.write("</tr>\n");

            for (int j = 0; j < model.getRowCount(); ++j) {
                out.write("<tr>\n");
                for (int k = 0; k < model.getColumnCount(); ++k) {
                    if (skipper.skip(k))
                        continue;

                    Object object = model.getValueAt(j, k);
                    String userString = ClcTableModelTools.getValueAsUserString(object);

                    // A null value gives an empty cell. Otherwise the user-facing string is
                    // preferred, and the object's own toString is used when that string is empty.
                    if (object == null) {
                        out.write(emptyCell());
                    } else if (!userString.isEmpty()) {
                        out.write(objectCell(userString));
                    } else {
                        out.write(objectCell(object));
                    }
                }
                out.write("</tr>\n");
            }

            out.write("</table>\n");

        }

        out.write("</body>\n");
        out.write("</html>\n");
        // Closing writes out the buffered HTML; without it, output could remain in the buffer.
        out.close();
        return true;
    }

    protected boolean isTabularClass(Class<?> type) {
        return Tabular.class.isAssignableFrom(type);

    }
}
