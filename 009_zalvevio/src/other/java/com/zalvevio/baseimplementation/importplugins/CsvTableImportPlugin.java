/*
 * Reads a delimited text stream into a single table. doImport reads three Boolean options, then
 * reads the stream line by line. The first kept line becomes either the column names, through
 * splitTrimmedCells, or the first data row with generated names, through parseCellsTyped. Every
 * later line goes through parseCellsCount, which splits on the shared separatorPattern, fits the
 * cells to the column count and turns each one into a Boolean, a Number or a String using the one
 * shared NumberFormat. All keys, labels, the filter and the pattern are set in the static block,
 * so it must finish before any parsing.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Map;
import java.util.regex.Pattern;

public class CsvTableImportPlugin extends ImportPlugin {
    public static final String PLUGIN_GROUP;
    public static final String headerKey;
    public static final String parseNumbersKey;
    public static final String skipFirstLineKey;
    /**
     * Labels looked up by index: 0 prefixes generated column names, 1 and 2 are the cell texts
     * read as false and true, 3 and 4 are the name and class key, and 5 and 6 build the file
     * filter.
     */
    private static final String[] strings;
    private static final ClcFileFilter csvFileFilter;
    private static final Pattern separatorPattern;
    private static final NumberFormat numberFormat;

    static {
        parseNumbersKey = decode("");
        skipFirstLineKey = decode("");
        PLUGIN_GROUP = decode("");
        headerKey = decode("");
        strings = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
        csvFileFilter = new ClcFileFilter(new String[] { strings[6] }, strings[5]);
        separatorPattern = Pattern.compile(decode(""));
        // getNumberInstance follows the default locale, so which decimal and grouping marks count
        // as part of a number depends on the machine the code runs on.
        numberFormat = NumberFormat.getNumberInstance();
    }

    // String constants are stored XOR-masked with a repeating five-value mask.
    private static String decode(String encoded) {
        // Each char is XORed with the mask chosen by its position mod 5, so decoding a decoded
        // string gives back the input; interning lets equal results share one instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 121;
                    break;
                case 1:
                    mask = 20;
                    break;
                case 2:
                    mask = 41;
                    break;
                case 3:
                    mask = 98;
                    break;
                default:
                    mask = 85;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public ClcObject[] doImport(BufferedInputStream stream, String name, Map options, Activity activity)
            throws IOException, ParseException, PersistenceException {
        // An option counts as on as soon as its key is present; with the flag off, its stored
        // value is then read, and it must be a non-null Boolean or the cast or unboxing throws.
        final boolean flag = RuntimeFlags.enabled;
        boolean generateHeader = options.containsKey(CsvTableImportPlugin.headerKey);
        if (!flag && generateHeader) {
            generateHeader = (Boolean) options.get(CsvTableImportPlugin.headerKey);
        }
        boolean strictNumbers = options.containsKey(CsvTableImportPlugin.parseNumbersKey);
        if (!flag && strictNumbers) {
            strictNumbers = (Boolean) options.get(CsvTableImportPlugin.parseNumbersKey);
        }
        boolean skipEmptyLines = options.containsKey(CsvTableImportPlugin.skipFirstLineKey);
        if (!flag && skipEmptyLines) {
            skipEmptyLines = (Boolean) options.get(CsvTableImportPlugin.skipFirstLineKey);
        }
        // Without a charset argument, InputStreamReader uses the platform default encoding.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line = reader.readLine();
        int columnCount = 0;
        GeneralClcTabular.Builder builder = null;
        int resultLength;
        // builder stays null until the first kept line; if the input ends first, for example an
        // empty stream or only empty lines with skipping on, null is returned instead of an array.
        while (true) {
            if (line == null) {
                if (builder != null) {
                    resultLength = 1;
                    break;
                }
                return null;
            }
            // Alternate path taken when the runtime flag is set.
            if (flag) {
                resultLength = skipEmptyLines ? 1 : 0;
                break;
            }
            // A zero-length line is dropped wherever it occurs, not only at the start, while a
            // line of spaces is kept.
            if (skipEmptyLines && line.length() == 0) {
                line = reader.readLine();
                continue;
            }
            if (builder == null) {
                if (generateHeader) {
                    // The first line is data; column names are generated.
                    Serializable[] values = parseCellsTyped(line, strictNumbers);
                    final String[] columnNames = new String[values.length];
                    // columnCount fixes the width for all later rows, so a first line of three
                    // cells yields names strings[0]+"1" to strings[0]+"3", and every later row is
                    // cut or padded to three.
                    columnCount = values.length;
                    for (int column = 0; column < values.length; column++) {
                        columnNames[column] = CsvTableImportPlugin.strings[0] + (column + 1);
                    }
                    builder = GeneralClcTabular.createBuilder(name, "", columnNames);
                    builder.addRow(values);
                } else {
                    final String[] columnNames = splitTrimmedCells(line);
                    columnCount = columnNames.length;
                    builder = GeneralClcTabular.createBuilder(name, "", columnNames);
                }
            } else {
                // Extra cells beyond columnCount are dropped, and missing ones are treated as
                // empty text.
                builder.addRow(parseCellsCount(line, columnCount, strictNumbers));
            }
            line = reader.readLine();
        }
        final ClcObject[] objects = new ClcObject[resultLength];
        objects[0] = builder.finish();
        return objects;
    }

    protected ClcFileFilter createFileFilter() {
        return CsvTableImportPlugin.csvFileFilter;
    }

    @Override
    public String getName() {
        return CsvTableImportPlugin.strings[3];
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return CsvTableImportPlugin.strings[4];
    }

    public static Serializable[] parseCells(final String line) {
        // Pattern.split drops trailing empty strings, so trailing empty cells do not count towards
        // this width.
        return parseCellsCount(line, CsvTableImportPlugin.separatorPattern.split(line).length, false);
    }

    public static Serializable[] parseCellsTyped(final String line, final boolean strict) {
        return parseCellsCount(line, CsvTableImportPlugin.separatorPattern.split(line).length, strict);
    }

    /**
     * For example, with strict off, "12abc" parses to position 2 and stores 12, dropping the rest;
     * with strict on, 2 is not 5, so the text "12abc" is kept.
     */
    public static Serializable[] parseCellsCount(final String line, final int count, final boolean strict) {
        final boolean flag = RuntimeFlags.enabled;
        final String[] cells = CsvTableImportPlugin.separatorPattern.split(line);
        final Serializable[] values = new Serializable[count];
        for (int column = 0; column < count; column++) {
            String cell = column < cells.length ? cells[column] : "";
            final int begin = cell.startsWith("") ? 1 : 0;
            final int end = cell.length() - (cell.endsWith("") ? 1 : 0);
            // Alternate path taken when the runtime flag is set: only the first cell is parsed.
            if (flag) {
                values[column] = CsvTableImportPlugin.numberFormat.parse(cell.substring(begin, end), new ParsePosition(0));
                break;
            }
            // The guard makes a cell too short to lose both ends into empty text instead of an
            // exception from substring.
            cell = begin <= end ? cell.substring(begin, end) : "";
            // Boolean labels are matched ignoring case and before number parsing, so a matching
            // cell never becomes a number.
            if (cell.equalsIgnoreCase(CsvTableImportPlugin.strings[2])) {
                values[column] = Boolean.TRUE;
            } else if (cell.equalsIgnoreCase(CsvTableImportPlugin.strings[1])) {
                values[column] = Boolean.FALSE;
            } else {
                final ParsePosition position = new ParsePosition(0);
                final Number number = CsvTableImportPlugin.numberFormat.parse(cell, position);
                // An index still at 0 means no leading number was found; parse then returns null
                // and the raw text is stored.
                if (position.getIndex() == 0) {
                    values[column] = cell;
                } else if (!strict || position.getIndex() == cell.length()) {
                    // In strict mode the whole cell must be a number.
                    values[column] = number;
                } else {
                    values[column] = cell;
                }
            }
        }
        return values;
    }

    /**
     * Same as parseCellsCount with a caller-chosen width and non-strict parsing.
     */
    public static Serializable[] parseCellsPadded(final String line, final int count) {
        return parseCellsCount(line, count, false);
    }

    /**
     * Used for header lines: it strips cell ends the same way as parseCellsCount but keeps every
     * name as text, with no type conversion.
     */
    public static String[] splitTrimmedCells(final String line) {
        final boolean flag = RuntimeFlags.enabled;
        final String[] cells = CsvTableImportPlugin.separatorPattern.split(line);
        final String[] trimmed = new String[cells.length];
        for (int column = 0; column < cells.length; column++) {
            if (flag) {
                return cells;
            }
            final String cell = cells[column];
            final int begin = cell.startsWith("") ? 1 : 0;
            final int length = cell.length();
            final int end = length - (cell.endsWith("") ? 1 : 0);
            trimmed[column] = cell.substring(begin, end);
        }
        return trimmed;
    }
}
