/*
 * Turns a text stream of delimited rows into a single GeneralClcTabular. doImport reads line by
 * line: the first kept line either names the columns or, when the header is ignored, becomes the
 * first data row under generated names. Every later line goes through parseFields, which fits the
 * row to that first line's column count and turns each field into a Boolean, a Number, a String or
 * null. Options arrive in the map as Boolean values under the public keys.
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
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Import CSV tables.
 *
 */
public class CsvTableImportPlugin extends ImportPlugin {

  public static final String PLUGIN_GROUP       = "free";
  /**
   * Option keys read by doImport; each value must be a Boolean, and a missing key means false.
   */
  public static final String IGNORE_HEADER      = "ignore_header";
  public static final String STRICT_PARSING     = "strict parsing";
  public static final String IGNORE_EMPTY_ROWS  = "ignore empty rows";

  private static final ClcFileFilter CSV_FILTER =
      new ClcFileFilter(new String[]{"csv"}, "Table in CSV format (.csv)");

  /**
   * Fields split only on a quote, a comma or semicolon, then a quote, so "a","b" gives "a and b"
   * while an unquoted a,b stays one field; the leftover outer quotes are stripped later.
   */
  private static final Pattern DELIMITER_PATTERN = Pattern.compile("\"[;,]\"");

  /** {@inheritDoc} */
  public ClcObject[] doImport(final BufferedInputStream is, final String name,
      final Activity listener) throws IOException, ParseException, PersistenceException {

    // An empty option map keeps the header, parses leniently and keeps empty lines.
    return doImport(is, name, Collections.<String, Object>emptyMap(), listener);
  }

  /** {@inheritDoc} */
  @Override
  public ClcObject[] doImport(final BufferedInputStream is, final String name,
      final Map<String, ?> options, final Activity listener) throws IOException, ParseException,
          PersistenceException {

    // Number parsing follows the default locale, so the decimal and grouping separators depend on
    // where the program runs.
    final NumberFormat f = NumberFormat.getNumberInstance();

    final boolean ignoreHeader = options.containsKey(IGNORE_HEADER)
        ? (Boolean) options.get(IGNORE_HEADER) : false;

    final boolean strictParsing = options.containsKey(STRICT_PARSING)
        ? (Boolean) options.get(STRICT_PARSING) : false;

    final boolean ignoreEmptyRows = options.containsKey(IGNORE_EMPTY_ROWS)
        ? (Boolean) options.get(IGNORE_EMPTY_ROWS) : false;

    final BufferedReader in = new BufferedReader(new InputStreamReader(is));
    String line = in.readLine();
    int numColumns = 0;

    GeneralClcTabular.Builder builder = null;

    while (line != null) {

      // Only lines of length zero are skipped; a line of spaces still counts as a row.
      if (ignoreEmptyRows && line.length() == 0) {
        line = in.readLine();
        continue;
      }

      // builder is null only until the first kept line, so that line is the one taken as the
      // header.
      if (builder == null && !ignoreHeader) {
        // Header line
        final String[] columNames = splitQuoted(line);
        numColumns = columNames.length;
        builder = GeneralClcTabular.createBuilder(name, "", columNames);
      } else {
        if (builder == null) {
          // With the header ignored, the first line sets the column count from its own fields, and
          // the columns are named Column 1, Column 2 and so on.
          final Serializable[] parsedRow = parseRow(line, strictParsing, f);

          final String[] colNames = new String[parsedRow.length];
          numColumns = parsedRow.length;
          for (int i = 0; i < parsedRow.length; i++) {
            colNames[i] = "Column " + (i + 1);
          }
          builder = GeneralClcTabular.createBuilder(name, "", colNames);
          builder.addRow(parsedRow);
        } else {
          // Text line
          builder.addRow(parseFields(line, numColumns, strictParsing, f));
        }

      }

      line = in.readLine();
    }

    // Empty input, or input whose every line was skipped, leaves builder null, so null is returned
    // rather than an empty array.
    return builder == null ? null : new ClcObject[] {builder.finish()};
  }

  /** {@inheritDoc} */
  protected ClcFileFilter createFileFilter() {
    return CSV_FILTER;
  }

  /** {@inheritDoc} */
  public String getName() {
    return "CSV table importer";
  }

  /** {@inheritDoc} */
  public double getVersion() {
    return 1.0;
  }

  /** {@inheritDoc} */
  @Override
  public String getClassKey() {
    return "table_csv";
  }

  /**
   * Parses a line using exactly as many columns as it splits into.
   */
  static Serializable[] parseRow(final String line, final boolean strictParsing,
      final NumberFormat f) {
    final String[] elements = DELIMITER_PATTERN.split(line);
    return parseFields(line, elements.length, strictParsing, f);
  }

  /**
   * Builds a row of exactly numColumns values: fields missing from the line become null and extra
   * fields are dropped.
   */
  static Serializable[] parseFields(final String line, final int numColumns,
      final boolean strictParsing, final NumberFormat f) {
    final String[] elements = DELIMITER_PATTERN.split(line);

    Serializable[] ret = new Serializable[numColumns];
    for (int i = 0; i < numColumns; i++) {

      // get the string from the line
      String s = "";
      if (i < elements.length) {
        s = elements[i].trim();
      } else {
        s = "";
      }

      // remove preceding and trailing quotes
      final int firstChar = s.startsWith("\"") ? 1 : 0;
      final int lastChar = s.length() - (s.endsWith("\"") ? 1 : 0);
      // A field that is a single quote gives firstChar 1 and lastChar 0, so it becomes empty
      // instead of failing in substring.
      if (firstChar > lastChar) {
        s = "";
      } else {
        s = s.substring(firstChar, lastChar);
      }

      // check if it is a boolean
      if (s.equalsIgnoreCase("true")) {
        ret[i] = true;
      } else if (s.equalsIgnoreCase("false")) {
        ret[i] = false;
      } else {
        // check if it is a number

        final ParsePosition pp = new ParsePosition(0);
        final Number n = f.parse(s, pp);

        // parse leaves the index at 0 when the text does not start with a number, e.g. "abc", so
        // the text is kept as a String.
        if (pp.getIndex() == 0) {
          // parsing failed
          ret[i] = s;
        } else {
          // parsing succeeded

          if (strictParsing && pp.getIndex() != s.length()) {
            // if strict parsing, then there cannot be any left overs
            ret[i] = s;
          } else {
            // strict is false or there were no left overs
            ret[i] = n;
          }
        }

        // if it's an empty string set it to null
        if ("".equals(ret[i])) {
          // Empty fields fail the number parse and stay as "", so they end up stored as null.
          ret[i] = null;
        }

      }

    }
    return ret;
  }

  /**
   * Splits a header line the same way as data rows and strips one leading and one trailing quote
   * from each name, without trimming spaces.
   */
  static String[] splitQuoted(final String in) {
    final String[] byQuotes = DELIMITER_PATTERN.split(in);
    final String[] ret = new String[byQuotes.length];
    for (int i = 0; i < byQuotes.length; i++) {
      final String s = byQuotes[i];
      ret[i] = s.substring(s.startsWith("\"") ? 1 : 0,
          s.length() - (s.endsWith("\"") ? 1 : 0));
    }
    return ret;
  }

}
