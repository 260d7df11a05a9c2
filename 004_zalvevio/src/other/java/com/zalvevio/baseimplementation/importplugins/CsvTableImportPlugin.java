package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Import plugin for the CSV format.
 *
 */
public class CsvTableImportPlugin extends ImportPlugin {

    public static final String PLUGIN_GROUP = "free";

	/** Key for the spread sheet importer option to ignore the header **/
	public static final String IGNORE_HEADER_KEY = "ignore_header";

	/** Key for the spread sheet importer option to ignore empty rows **/
	public static final String IGNORE_EMPTY_ROWS_KEY = "ignore empty rows";

	private static final Logger LOG = ClcLogger.getLogger(ClcLogger.Core, "CsvTableImportPlugin");

	/** Enumeration of supported field separators */
	public enum Separator {
		COMMA(','),
		SEMICOLON(';');
		public final char sepChar;

		Separator(char sepChar) {
			this.sepChar = sepChar;
		}
	}

    /** Small helper to pass down IOExceptions. */
    private static IOException passThrough(IOException e) {
        return e;
    }

	@Override
	public ClcObject[] doImport(BufferedInputStream bis, String name, Activity activity)
			throws IOException, ParseException, PersistenceException {
		return doImport(bis, name, Collections.<String, Object>emptyMap(), activity);
	}

	@Override
	public ClcObject[] doImport(
	        BufferedInputStream bis,
            String name,
            Map<String, ? extends Object> options,
            Activity activity)
    throws IOException, ParseException, PersistenceException {

	    // NumberFormat.getNumberInstance() follows the default locale, so which characters count
	    // as decimal and grouping marks in numeric fields depends on where the import runs.
	    NumberFormat nf = NumberFormat.getNumberInstance();
		boolean ignoreHeader = false;
		boolean ignoreEmptyRows = false;
		if (options.containsKey(IGNORE_HEADER_KEY)) {
			ignoreHeader = (Boolean) options.get(IGNORE_HEADER_KEY);
		}
		if (options.containsKey(IGNORE_EMPTY_ROWS_KEY)) {
			ignoreEmptyRows = (Boolean) options.get(IGNORE_EMPTY_ROWS_KEY);
		}
        // No charset is given, so bytes are decoded with the platform default charset.
        BufferedReader rdr = new BufferedReader(new InputStreamReader(bis));
        String row = rdr.readLine();
		GeneralClcTabular.Builder builder = null;
		int columns = -1;
		Separator separator = null;
        while (row != null) {
			// Only zero-length lines are skipped; a line holding only spaces is still read as a
			// row.
			if (ignoreEmptyRows && row.length() == 0) {
				row = rdr.readLine();
				continue;
			}
			if (builder == null) {
				// The separator is decided once, from the first row that is not skipped, and is
				// then used for every later row.
				separator = detectSeparator(row);
				LOG.info("Separator character detected to be " + separator.sepChar);
				// With the header ignored, the first row is data: columns are named "Column 1" to
				// "Column n" and the row is parsed and added like any other.
				if (ignoreHeader) {
					Serializable[] rowContent = parseRow(row, separator, nf);
					String[] colNames = new String[rowContent.length];
					columns = rowContent.length;
					for (int i = 0; i < rowContent.length; i++) {
						colNames[i] = "Column " + (i + 1);
					}
					builder = GeneralClcTabular.createBuilder(name, "", colNames);
					builder.addRow(rowContent);
				} else {
					// The header fields become column names as plain strings, without number or
					// boolean parsing.
					String[] colNames = splitColumns(row, separator);
					columns = colNames.length;
					builder = GeneralClcTabular.createBuilder(name, "", colNames);
				}
			} else {
				// Every later row is fitted to the first row's column count: extra fields are
				// dropped and missing trailing cells stay null.
				builder.addRow(parseRowWithColumns(row, columns, separator, nf));
			}
            row = rdr.readLine();
        }
        // Returns null, not an empty array, when every line was skipped or the stream is empty.
        return builder != null ? new ClcObject[]{builder.finish()} : null;
    }

    protected ClcFileFilter createFileFilter() {
        return FILE_FILTER;
    }

    private static final ClcFileFilter FILE_FILTER = new ClcFileFilter(new String[]{"csv"}, "Table in CSV format (.csv)");

    public String getName() {
        return "CSV table importer";
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "table_csv";
    }

	/**
	 * Detects the separator character for a specific line of text.
	 *
	 * @param line The line to detect the separator character for
	 * @return The separator detected
	 */
	public static Separator detectSeparator(String line) {
		// The idea here is really crude: test for non-comma to non-semicolon parsing:
		if (!buildSeparatorPattern(Separator.COMMA).matcher(line).matches()) {
			// A line that does not split cleanly on commas, for example one with a stray quote, is
			// taken as semicolon-separated without checking that it splits that way.
			return Separator.SEMICOLON;
		} else if (!buildSeparatorPattern(Separator.SEMICOLON).matcher(line).matches()) {
			return Separator.COMMA;
		} else {
			// both formats can be parsed, so we go based on occurrence count ...
			if (countSeparators(line, Separator.COMMA) > countSeparators(line, Separator.SEMICOLON)) {
				return Separator.COMMA;
			} else {
				// Ties go to semicolon: "a;b,c" matches both patterns and has one of each, so it
				// is read as semicolon-separated.
				return Separator.SEMICOLON;
			}
		}
	}

	/** Builds a Regex pattern for the given separator */
	private static Pattern buildSeparatorPattern(Separator separator) {
		// A field is optional whitespace around either a quoted string with inner quotes doubled,
		// or a run without quotes or the separator. Both forms may be empty, so an empty line
		// matches either separator.
		String field = "(\\s*((\"[^\"]*(\"\"[^\"]*)*\")|([^\"" + separator.sepChar + "]*))\\s*)";
		String regex = field + "(" + separator.sepChar + field + ")*";
		return Pattern.compile(regex);
	}

	/**
	 * Counts the number of occurrences of a specific separator char in a line of text.
	 */
	private static int countSeparators(String line, Separator separator) {
		int count = 0;
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == separator.sepChar) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Splits a line into columns for a given separator.
	 *
	 * @param line Line to parse
	 * @param separator Separator to use
	 * @return Array of column data
	 */
	static String[] splitColumns(String line, Separator separator) {
		return splitFields(line, separator).toArray(new String[0]);
	}

	/**
	 * Parses data values in a given row.
	 *
	 * @param row The row content
	 * @param separator Separator to use
	 * @param nf A number format to use for attempting parsing a number from data fields
	 * @return A serializable array of parsed values
	 */
	static Serializable[] parseRow(String row, Separator separator, NumberFormat nf) {
		return parseRowWithColumns(row, -1, separator, nf);
	}

	static Serializable[] parseRowWithColumns(String row, int columnCount, Separator separator, NumberFormat nf) {
		List<String> cols = splitFields(row, separator);
		// A negative count sizes the result to the fields actually found.
		if (columnCount < 0) {
			columnCount = cols.size();
		}
		Serializable[] rowContent = new Serializable[columnCount];
		for (int i = 0; i < columnCount && i < cols.size(); i++) {
			String strVal = cols.get(i);
			// "true" and "false" in any letter case become Booleans before number parsing is
			// tried.
			if (strVal.equalsIgnoreCase("true")) {
				rowContent[i] = true;
			} else if (strVal.equalsIgnoreCase("false")) {
				rowContent[i] = false;
			} else {
				ParsePosition pp = new ParsePosition(0);
				Number numVal = nf.parse(strVal, pp);
				// The value is a number only if the whole text parsed: "12abc" stops at index 2
				// and stays a string, and "" stops at 0.
				if (pp.getIndex() != 0 && pp.getIndex() == strVal.length()) {
					rowContent[i] = numVal;
				} else {
					rowContent[i] = strVal;
				}
				// replace empty string with null - we cannot have empty strings in the data model
				if ("".equals(rowContent[i])) {
					rowContent[i] = null;
				}
			}
		}
		return rowContent;
	}

	/**
	 * Splits a line into columns for a given separator.
	 *
	 * @param line Line to parse
	 * @param separator Separator to use
	 * @return List of column data
	 */
	public static List<String> splitFields(String line, Separator separator) {
		List<String> columns = new ArrayList<String>();
		StringBuilder b = new StringBuilder();
		// Quoted text is kept as written, including whitespace and separators, and "" inside
		// quotes gives one quote character.
		boolean quoted = false;
		int curLength = 0;
		int i = 0;
		while (i < line.length()) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"') {
					if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
						b.append('"');
						i += 2;
						continue;
					} else {
						quoted = false;
						// curLength marks the end of the quoted text, so trimming later cannot
						// remove whitespace that was inside the quotes.
						curLength = b.length();
					}
				} else {
					b.append(c);
				}
			} else {
				if (c == separator.sepChar) {
					addTrimmedField(b, curLength, columns);
					b.setLength(0);
					curLength = 0;
				} else if (c == '"') {
					// A quote outside quoted text starts quoting even in the middle of a field;
					// the quote itself is not kept.
					quoted = true;
				} else {
					// Leading whitespace outside quotes is dropped.
					if (!Character.isWhitespace(c) || b.length() != 0) {
						b.append(c);
					}
				}
			}
			i++;
		}
		// The last field is always added, so an empty line gives one empty field and "a;" gives
		// two.
		addTrimmedField(b, curLength, columns);
		return columns;
	}

	private static void addTrimmedField(StringBuilder b, int curLength, List<String> columns) {
		// Trailing whitespace is removed, but never below curLength.
		while (b.length() > curLength && Character.isWhitespace(b.charAt(b.length() - 1))) {
			b.setLength(b.length() - 1);
		}
		columns.add(b.toString());
	}
}
