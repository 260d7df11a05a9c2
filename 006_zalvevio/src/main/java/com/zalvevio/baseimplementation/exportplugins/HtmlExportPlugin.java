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
 * A plug-in for exporting tables and tabular information in HTML format.
 * 
 */
public class HtmlExportPlugin extends ColumnSelectableExportPlugin {

    /* The class key for this plug in.
    */
    public static final String CLASSKEY = "html_export";

    /* The plugin group for this plugin. */
    public static final String PLUGIN_GROUP = "free";

    /**
     * Returns the name of this plug-in.
     * 
     * @return the name of this plug-in
     */
    public String getName() {
        return "HTML";
    }

    /**
     * Returns a short description of this plug-in, tool tip.
     * 
     * @return a short description of this plug-in
     */
    public String getDescription() {
        return "Export tables and tabular information in HTML";
    }

    /**
     * Gets the specification version of this exporter.
     * 
     * @return the specification version
     */
    public double getVersion() {
        return 1.2;
    }

    /**
     * The class key. This is an identifier for this exporter.
     * 
     * @return the class key.
     */
    public String getClassKey() {
        return CLASSKEY;
    }

    public ClcTableModel getTableModel(ClcObject obj) {
        return ((Tabular) obj).getTableModel();
    }

    protected boolean isTabular(ClcObject obj) {
        return obj instanceof Tabular;
    }

    public boolean canExport(Class<?>[] objectTypes) {
        if (objectTypes == null) {
            return false;
        }
        for (Class<?> c : objectTypes) {
            if (!isTabular(c)) {
                return false;
            }
        }
        return true;
    }

    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] {"html"}, "HTML Format (.html)");
    }

    /**
     * Cells at or above this length are cut to exactly this many characters before escaping.
     */
    private static final int MAX_CELL_LENGTH = 32765;

    /**
     * Strings shorter than MAX_CELL_LENGTH come back unchanged, and longer ones are cut to the
     * first 32765 characters. Escaping happens afterwards, so the written cell can be longer than
     * the limit.
     */
    public String trimLongStrings(String in) {
        if (in.length() < MAX_CELL_LENGTH) {
            return in;
        }
        return in.substring(0, MAX_CELL_LENGTH);
    }

    /**
     * Replaces the five characters that are special in HTML text and attribute values, and copies
     * every other character as is. The builder starts at the input length and grows as entities
     * are added.
     */
    private static String escapeHtml(String in) {
        StringBuilder sb = new StringBuilder(in.length());
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Rounds to the given number of decimal places.
     * 
     * @param d
     *            the value to round off
     * @param decimalPlace
     *            the number of decimal places
     * @return the rounded value, left-padded to at least five characters
     */
    static String round(final double d, final int decimalPlace) {
        // new BigDecimal("NaN") throws NumberFormatException, so NaN is returned as text before
        // the conversion.
        if (Double.isNaN(d)) {
            return "NaN";
        }
        // Going through Double.toString rounds the shown decimal rather than the binary expansion.
        // For example, round(2.345678, 5) gives "2.34568". Because the result is turned back into
        // a double, trailing zeros drop: round(1.5, 5) gives "1.5", padded to "  1.5". Values of
        // 1e7 and above come out in exponent form, such as "1.0E7".
        BigDecimal bd = new BigDecimal(Double.toString(d));
        bd = bd.setScale(decimalPlace, RoundingMode.HALF_UP);
        String rtr = "" + bd.doubleValue();
        while (rtr.length() < 5) {
            rtr = " " + rtr;// do this so Strings always have the same size for display
        }
        return rtr;
    }

    /**
     * Only Double values are rounded to 5 places. Other Number types are written with their own
     * toString.
     */
    public String getTableCellNumber(Number num) {
        if (num instanceof Double) {
            return "<td>" + round((Double) num, 5) + "</td>";
        }
        return "<td>" + num + "</td>";
    }

    char[] testArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    /**
     * Returns true only for the ASCII digits '0' to '9'. Other Unicode digits give false.
     */
    public boolean isANum(char in) {
        boolean find = false;
        for (char c : testArray) {
            if (in == c) {// check if in is a number
                find = true;
                break;
            }
        }
        return find;
    }

    public String getTableCell(Object content) {
        String str = content.toString();
        // A value that starts with a run of ASCII digits directly followed by '-' or '/' is
        // wrapped in literal quotes. For example, "12/5" becomes <td>&quot;12/5&quot;</td>, while
        // "12a-3" is not quoted because the first non-digit is 'a'.
        if (str.length() > 1 && isANum(str.charAt(0)) && (str.contains("-") || str.contains("/"))) { // might be a date time
            int pos = 0;
            while (pos < str.length()) {
                if (isANum(str.charAt(pos))) {
                    pos++;
                } else {
                    break;
                }
            }
            if (pos < str.length()) { // we got to something != a number
                if (str.charAt(pos) == '-' || str.charAt(pos) == '/') { // if we got to a separator then we must have a date
                    return "<td>&quot;" + escapeHtml(trimLongStrings(str)) + "&quot;</td>";
                }
            }
        }
        return "<td>" + escapeHtml(trimLongStrings(str)) + "</td>";
    }

    public String getTableHeaderCell(Object content) {
        return "<td class=\"header\"><b>" + escapeHtml(trimLongStrings(content.toString())) + "</b></td>";
    }

    public String getEmptyCell() {
        return "<td></td>";
    }

    public String getEmptyHeaderCell() {
        return "<td class=\"header\"></td>";
    }

    /**
     * Writes the elements to the given output stream.
     * 
     * @param objects
     *            the elements to be written
     * @param stream
     *            the <code>BufferedOutputStream</code> used for writing.
     * @param properties
     *            the properties to use, or an empty <code>Map</code>
     * @param act
     *            the activity
     * @return <code>true</code> if all the elements were exported
     * @throws IOException
     *             if there is some IO error
     * @throws PersistenceException
     *             if some elements cannot be retrieved
     */
    public boolean doExport(ClcObject[] objects, final BufferedOutputStream stream, final Map<String, Object> properties, Activity act)
            throws IOException, PersistenceException, InterruptedException {

        // The PrintWriter encodes with the platform default charset. Closing output at the end
        // also closes stream.
        BufferedWriter output = new BufferedWriter(new PrintWriter(stream));
        output.write("<html>\n");
        output.write("<head>\n");
        output.write("<style type=\"text/css\">\n");
        output.write("td.header { background-color:yellow; }\n");
        output.write("</style>\n");
        output.write("</head>\n");
        output.write("<body>\n");
        // All objects go into one HTML document, and non-tabular objects are passed over without
        // output. checkStop runs once per object, before its table is written.
        for (int k = 0; k < objects.length; k++) {
            act.checkStop();
            ClcObject obj = objects[k];
            if (isTabular(obj)) {
                output.write("<h1>" + escapeHtml(String.valueOf(obj.getName())) + "</h1>");
                output.write("<table border=\"1\">\n");
                ClcTableModel tab = getTableModel(obj);
                // The same skip model is consulted for the header and for every row, so cells stay
                // under their headers.
                ColumnSkipModel skipModel = createColumnSkipModel(tab);

                // print table header
                output.write("<tr>\n");
                for (int j = 0; j < tab.getColumnCount(); j++) {
                    if (!skipModel.skip(j)) {
                        String name = tab.getColumnName(j);
                        // A null column name still writes a cell, which keeps the header as wide
                        // as the data rows.
                        if (name != null) {
                            output.write(getTableHeaderCell(name));
                        } else {
                            output.write(getEmptyHeaderCell());
                        }
                    }
                }
                output.write("</tr>\n");

                for (int i = 0; i < tab.getRowCount(); i++) {
                    output.write("<tr>\n");
                    for (int j = 0; j < tab.getColumnCount(); j++) {
                        if (!skipModel.skip(j)) {
                            Object val = tab.getValueAt(i, j);
                            String valAsNumberString = ClcTableModelTools.getValueAsUserString(val);
                            // Null gives an empty cell. Otherwise the user-facing string is used
                            // when it is non-empty, else the value's own toString.
                            if (val == null) {
                                output.write(getEmptyCell());
                            } else if (!valAsNumberString.isEmpty()) {
                                output.write(getTableCell(valAsNumberString));
                            } else {
                                output.write(getTableCell(val));
                            }
                        }

                    }
                    output.write("</tr>\n");
                }
                output.write("</table>\n");
            }
        }
        output.write("</body>\n");
        output.write("</html>\n");
        output.close();
        // Returns true whenever the loop completes, including when some objects were not tabular.
        return true;
    }

    protected boolean isTabular(Class<?> klass) {
        return Tabular.class.isAssignableFrom(klass);
    }

}
