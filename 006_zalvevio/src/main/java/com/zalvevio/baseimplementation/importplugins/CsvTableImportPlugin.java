/*
 * Builds a single table from CSV text. Options come from the properties map: a Locale for number
 * parsing, whether the first line is data rather than a header, and whether zero-length lines are
 * dropped. The first kept line fixes the separator, chosen by detectSeparator, and the column
 * count. Each later line is split with the quote-aware split, cut or padded to that count, and its
 * cells are turned by parseCell into a Boolean, a Number, a trimmed string or null. Rows go to a
 * GeneralClcTabular builder whose result is the only object returned.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class CsvTableImportPlugin extends ImportPlugin {

    public static final String PLUGIN_GROUP = "free";
    public static final String LOCALE = "locale";
    public static final String IGNORE_HEADER = "ignore_header";
    public static final String IGNORE_EMPTYROWS = "ignore empty rows";
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "CsvTableImportPlugin");
    //Comma is the standard separator, semicolon is accepted as an alternative
    public static final ClcFileFilter CSV_FILTER = new ClcFileFilter(new String[]{"csv"}, "Table in CSV format (.csv)");

    /**
     * The two separators that detection can choose between; sepChar is used both for splitting and
     * for building the detection pattern.
     */
    public static enum Separator {

        COMMA(','), SEMICOLON(';');
        public final char sepChar;

        Separator(char separator) {
            this.sepChar = separator;
        }
    }

    @Override
    public ClcObject[] doImport(BufferedInputStream stream, String name, final Activity activity) throws IOException, ParseException, PersistenceException {
        // Delegates with an empty map, so the defaults apply: the default locale's number format,
        // the first line read as the header, and empty lines kept.
        return (doImport(stream, name, Collections.<String, Object>emptyMap(), activity));
    }

    @Override
    public ClcObject[] doImport(BufferedInputStream stream, String name, Map<String, ? extends Object> properties, final Activity activity)
    throws IOException, ParseException, PersistenceException {
        NumberFormat nf;
        if (properties.containsKey(LOCALE)) {
            // Option values are cast directly, so LOCALE must map to a Locale and the two ignore
            // keys must map to Booleans, or a ClassCastException is thrown.
            Locale locale = (Locale) properties.get(LOCALE);
            nf = NumberFormat.getNumberInstance(locale);
        } else {
            nf = NumberFormat.getNumberInstance();
        }
        final boolean ignoreHeader;
        if (properties.containsKey(IGNORE_HEADER)) {
            ignoreHeader = (Boolean) properties.get(IGNORE_HEADER);

        } else {
            ignoreHeader = false;
        }

        final boolean ignoreEmptyRows;
        if (properties.containsKey(IGNORE_EMPTYROWS)) {
            ignoreEmptyRows = (Boolean) properties.get(IGNORE_EMPTYROWS);
        } else {
            ignoreEmptyRows = false;
        }


        LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream));
        String line = reader.readLine();
        int columns = -1;
        GeneralClcTabular.Builder builder = null;
        Separator separator = null;
        while (line != null) {

            // Only lines of length zero are dropped; a line of spaces is kept. A kept empty line
            // splits into one empty cell, which parseCell turns into null, giving a row whose
            // cells are all null.
            if (ignoreEmptyRows && line.length() == 0) {
                line = reader.readLine();
                continue;
            }

            // The first kept line decides the separator and the column count for the whole file; a
            // later line written with the other separator is still split with this one.
            if (builder == null) {
                //Need to figure out structure (0.) and define a header (1.)
                //0. Separator detection
                separator = detectSeparator(line);
                LOGGER.info("Separator character detected to be " + separator.sepChar);
                //1. Header definition
                if (ignoreHeader) { //No header for the table, put in dummy 
                    // With ignoreHeader, the first line is a data row parsed with its own cell
                    // count. That count becomes the column count, and the header is filled with
                    // Column 1, Column 2 and so on.
                    Serializable[] data = parseRow(line, separator, nf);
                    String[] header = getUnnamedHeaderNames(data);                 
                    columns = data.length;
                    builder = GeneralClcTabular.createBuilder(name, "", header);
                    builder.addRow(data);
                } else { //Grab the header
                    String[] header = parseHeader(line, separator);
                    columns = header.length;
                    builder = GeneralClcTabular.createBuilder(name, "", header);
                }
            } else {
                //A row in a known structure of the table, parsed to the column count of the first row
                Serializable[] data = parseRow(line, columns, separator, nf);
                // Later rows are parsed to the first row's column count, so extra cells are
                // dropped and missing ones stay null; for example, a,b against three columns gives
                // [a, b, null].
                builder.addRow(data);
            }
            line = reader.readLine();
        }
        // When no line was kept, the builder was never created and the method returns null rather
        // than an empty array.
        return builder != null ? new ClcObject[]{builder.finish()} : null;
    }
    
    /**
     * A utility function to fill in a dummy header of the right length with some generically-named entries
     */
    static String[] getUnnamedHeaderNames(Serializable[] data) {
        // Only the length of data is used.
        String[] header = new String[data.length];
        for (int n = 0; n < data.length; n++) {
            header[n] = "Column " + (n + 1);
        }
        return header;
    }

    @Override
    protected ClcFileFilter createFileFilter() {
        return CSV_FILTER;
    }

    @Override
    public String getName() {
        return ("CSV table importer");
    }

    @Override
    public double getVersion() {
        return (1);
    }

    @Override
    public String getClassKey() {
        return "table_csv";
    }


    /**
     * A separator is ruled out when the line is not a well-formed sequence of cells for it. If
     * both separators fit, the more frequent character wins, and a tie goes to semicolon. For
     * example, 1,2;3 fits both patterns with one of each, so SEMICOLON is chosen. In a;"x,y" the
     * unquoted cell a; is followed by a quote, which the comma pattern cannot match, so SEMICOLON
     * is returned at once.
     */
    public static Separator detectSeparator(String line) {
        if (!getFullPattern(Separator.COMMA).matcher(line).matches()) {
            return Separator.SEMICOLON;
        }
        if (!getFullPattern(Separator.SEMICOLON).matcher(line).matches()) {
            return Separator.COMMA;
        }
        if (countOccurences(line, Separator.COMMA) > countOccurences(line, Separator.SEMICOLON)) {
            return Separator.COMMA;
        } else {
            return Separator.SEMICOLON;
        }
    }

    private static Pattern getFullPattern(Separator separator) {

        // A cell is optional whitespace around either a double-quoted value, in which a doubled
        // quote stands for a literal quote, or a run of characters containing neither a quote nor
        // the separator. The whole line must be one cell followed by any number of
        // separator-plus-cell groups, and the possessive *+ stops the matcher from backtracking
        // into those groups. Comma and semicolon have no special meaning inside a character class,
        // so they can be inserted as is.
        String cellValuePattern = "(\\s*((\"[^\"]*(\"\"[^\"]*)*\")|([^\"" + separator.sepChar + "]*))\\s*)";
        Pattern fullPattern = Pattern.compile(
                cellValuePattern
                + "(" + separator.sepChar
                + cellValuePattern + ")*+");
        return fullPattern;
    }

    /**
     * Counts raw characters, including any inside quoted cells.
     */
    private static int countOccurences(String line, Separator separator) {
        int occurences = 0;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == separator.sepChar) {
                occurences++;
            }
        }
        return occurences;
    }

    static String[] parseHeader(String s, Separator separator) throws ParseException {
        return split(s, separator).toArray(new String[0]);
    }

    static Serializable[] parseRow(String s, Separator separator, NumberFormat nf)
    throws ParseException {
        return parseRow(s, -1, separator, nf);
    }

    /**
     * A negative columnCount makes the row take its own cell count. Otherwise the array has
     * exactly columnCount slots: cells beyond it are ignored and slots without a cell stay null.
     */
    static Serializable[] parseRow(String line, int columnCount, Separator separator, NumberFormat nf)
    throws ParseException {
        List<String> cellValues = split(line, separator);
        if (columnCount < 0) {
            columnCount = cellValues.size();
        }
        Serializable[] data = new Serializable[columnCount];
        for (int index = 0; index < columnCount && index < cellValues.size(); index++) {
            String cellVal = cellValues.get(index);
            data[index] = parseCell(cellVal, nf);
        }

        return data;
    }

    /**
     * true and false, in any letter case, become Booleans. Anything else is parsed with the
     * locale's number format and kept as a number only if the parse consumes the whole cell: with
     * an English locale, 12abc stops after 12 and stays the string 12abc, while 1,234 becomes
     * 1234. Non-numeric cells are trimmed, and an empty or blank cell becomes null.
     */
    static Serializable parseCell(String cellVal, NumberFormat nf) {
        if ("true".equalsIgnoreCase(cellVal)) {
            return Boolean.TRUE;
        } else if ("false".equalsIgnoreCase(cellVal)) {
            return Boolean.FALSE;
        } else {
            ParsePosition pp = new ParsePosition(0);
            Number n = nf.parse(cellVal, pp);
            if (pp.getIndex() == 0 || pp.getIndex() != cellVal.length()) {
                return StringUtils.trimToNull(cellVal);
            }
            return n;
        }
    }

    public static List<String> split(String line, Separator separator) throws ParseException {
        return split(line, -1, separator);
    }

    /**
     * Splits one line with a small state machine. Inside quotes every character is kept, and a
     * doubled quote yields one literal quote. Outside quotes, a separator ends the current value,
     * leading whitespace is skipped and a quote opens a quoted part, so text around a quoted part
     * is joined, as in ab"c"d giving abcd. lineNumber only feeds the unterminated-quote error and
     * is -1 when called through the two-argument overload.
     */
    public static List<String> split(String line, int lineNumber, Separator separator) throws ParseException {
        List<String> vals = new ArrayList<String>();
        final StringBuilder sb = new StringBuilder();
        boolean insideQuote = false;
        int pos = 0;
        int minLength = 0;
        while (pos < line.length()) {
            char character = line.charAt(pos);
            if (insideQuote) {
                if (character == '\"') {
                    if (pos + 1 < line.length() && line.charAt(pos + 1) == '\"') {
                        sb.append('\"');
                        pos += 2;
                        continue;
                    }

                    insideQuote = false;
                    // Closing a quote records the current value length as minLength, so whitespace
                    // inside the quotes survives the trailing trim in addCurrentVal. For example,
                    // with a comma separator the line "x " , y splits into [x , y]: the space
                    // after x is inside the quotes and kept, while the space after the closing
                    // quote is trimmed.
                    minLength = sb.length();
                } else {
                    sb.append(character);
                }
            } else if (character == separator.sepChar) {
                addCurrentVal(sb, minLength, vals);
                sb.setLength(0);
                minLength = 0;
            } else if (character == '\"') {
                insideQuote = true;
            } else {
                if (!Character.isWhitespace(character) || sb.length() != 0) {
                    sb.append(character);
                }
            }
            pos++;
        }
        if (insideQuote) {
            throw new ParseException("Encountered an unterminated quote", lineNumber);
        }
        // The last value is always added, so an empty line gives one empty value and a line ending
        // in a separator gives a trailing empty value.
        addCurrentVal(sb, minLength, vals);
        return vals;
    }

    /**
     * Strips trailing whitespace from the value but never below minLength, then appends it to
     * vals.
     */
    private static void addCurrentVal(final StringBuilder sb, int minLength, List<String> vals) {
        while ((sb.length() > minLength)
        && Character.isWhitespace(sb.charAt(sb.length() - 1))) {
            sb.setLength(sb.length() - 1);
        }
        vals.add(sb.toString());
    }
}
