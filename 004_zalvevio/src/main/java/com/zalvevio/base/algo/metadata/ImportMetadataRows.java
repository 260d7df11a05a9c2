/*
 * Imports rows from a spreadsheet or delimited text file into the one metadata table given as
 * input, then posts that same table object back out. Before a run, checkParametersAndInput checks
 * the input count and type, the file, the encoding and both date patterns. Then calculate opens a
 * row iterator and takes the first row as the header. It skips the offset rows, builds the date
 * formatters and calls readRows. readRows matches header names to table columns ignoring case and
 * converts each cell by its column type. The parsed rows are then merged through the executor in a
 * single undo and event block. Parse and input/output failures become an AlgoWarningException that
 * names the file.
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.UnreadableParameterException;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnConstraint;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataConstraintViolationException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.clc.util.MetadataImportTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Callable;

/**
 * Algo to import Metadata rows from a file into a
 * {@link MetadataTableObject}.
 */
public final class ImportMetadataRows extends Algo {

  public static long serialVersionUID = 58303491305642300L;

  /**
   * The name of this algorithm.
   */
  public static final String NAME = "Import Metadata rows into Metadata Table";

  /**
   * The current version of this algorithm.
   */
  public static final double VERSION = 1;

  /**
   * Channel for reading in the {@link MetadataTableObject}.
   */
  public static final ChannelDescription<MetadataTableObject> METADATA_TABLE_CHANNEL = new ChannelDescription<>("Metadata Table", "Metadata Table", MetadataTableObject.class, "MetadataTableObject");

  /**
   * Create a new import algo with specified ApplicationContext.
   *
   * @param applicationContext the ApplicationContext that the Algo is to be run in
   */
  public ImportMetadataRows(final ApplicationContext applicationContext) {
    super(applicationContext);
    // A single channel serves as both input and output, so the table read in is the same object
    // that calculate posts back.
    addInputOutputChannel(METADATA_TABLE_CHANNEL.createDefaultInputOutputChannel());
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getClassKey() {
    return "import_metadata_rows";
  }

  @Override
  public double getVersion() {
    return VERSION;
  }

  /**
   * @return the {@link ImportMetadataRowsParameters} object for this algo.
   */
  protected ImportMetadataRowsParameters createParameters(final AlgoParameters parameters) {
    // getInterpreter returns this typed view of the raw parameters. checkParametersAndInput and
    // calculate each build their own view from getParameters().
    return new ImportMetadataRowsParameters(parameters);
  }

  @Override
  public void checkParametersAndInput(final Target<String> errorTarget) {
    final ImportMetadataRowsParameters parameters = new ImportMetadataRowsParameters(getParameters());

    super.checkParametersAndInput(errorTarget);

    // calculate later casts the first input to MetadataTableObject without checking, so this
    // enforces exactly one input of that type. Each check below returns after its first error, so
    // at most one error of its own is reported.
    if (getInputObjectsCount() != 1 || !(getInputObjectsIterator().next() instanceof MetadataTableObject)) {
      errorTarget.put("The input must consist of precisely one metadata table");
      return;
    }

    File file;
    // Null when no file parameter has been set, which the next check reports.
    file = parameters.file.getFile();

    String errorString;

    if (file == null) {
      errorString = "Error: no file specified.";
      errorTarget.put(errorString);
      return;
    }

    if (!file.exists()) {
      errorString = "Error: the file '" + file.getAbsolutePath() + "' does not exist.";
      errorTarget.put(errorString);
      return;
    }

    if (!file.canRead()) {
      errorString = "Error: cannot access '" + file.getAbsolutePath() + "'.";
      errorTarget.put(errorString);
      return;
    }

    if (file.isDirectory()) {
      errorString = "Error: cannot import a whole directory '" + file.getAbsolutePath() + "'.";
      errorTarget.put(errorString);
      return;
    }

    try {
      // The value is read only to see whether it throws UnreadableParameterException.
      // openRowIterator later passes the same value to Charset.forName.
      parameters.encoding.get();
    } catch (UnreadableParameterException e) {
      errorString = "Error: the supplied encoding is invalid";
      errorTarget.put(errorString);
      return;
    }


    try {
      String dateFormatPattern = parameters.dateFormat.get();
      // An empty pattern is allowed because calculate then falls back to ISO_LOCAL_DATE. ofPattern
      // throws IllegalArgumentException on a malformed pattern, and the formatter it builds is
      // discarded.
      if (!Null.isEmpty(dateFormatPattern)) {
        DateTimeFormatter.ofPattern(dateFormatPattern);
      }
    } catch (IllegalArgumentException e) {
      errorString = "Error: the supplied date pattern is invalid";
      errorTarget.put(errorString);
      return;
    }

    try {
      String dateTimeFormatPattern = parameters.dateTimeFormat.get();
      if (!Null.isEmpty(dateTimeFormatPattern)) {
        DateTimeFormatter.ofPattern(dateTimeFormatPattern);
      }
    } catch (IllegalArgumentException e) {
      // This is the last check, so no return follows.
      errorString = "Error: the supplied date time pattern is invalid";
      errorTarget.put(errorString);
    }
  }

  @Override
  public void calculate(final OutputHandler output, final CallableExecutor executor) throws AlgoException, InterruptedException {
    final ImportMetadataRowsParameters parameters = new ImportMetadataRowsParameters(getParameters());

    final File file = parameters.file.getFile();
    // This relies on checkParametersAndInput having already required a single MetadataTableObject
    // input.
    final MetadataTableObject metadataTableObject = (MetadataTableObject) getInputObjectsIterator().next();
    // parse file and import rows

    String dateFormatDescriptionToShowUserIfParsingFails = null;
    String dateTimeFormatDescriptionToShowUserIfParsingFails = null;
    // try-with-resources closes the iterator whether parsing succeeds or throws. Any exception
    // caught below therefore leaves no file handle open.
    try (final MetadataImportTools.ClosableIterator rowIterator = openRowIterator(file, parameters)) {
      final List<MetadataRow> rows;
      // The first row is always treated as the header, whatever the offset.
      final String[] columnNames = rowIterator.next();
      // if rows should be skipped, read those first
      for (int i = 0; i < parameters.offset.get(); i++) {
        rowIterator.next();
      }
      final DateTimeFormatter dateFormatter;
      final DateTimeFormatter dateTimeFormatter;
      // The language tag sets the decimal separator in parseDecimal and the month and day names in
      // custom patterns. The default date formats below do not depend on it.
      final Locale locale = Locale.forLanguageTag(parameters.locale.get());
      if (!Null.isEmpty(parameters.dateFormat.get())) {
        // The raw pattern is kept so parse errors can show the user which format was expected.
        dateFormatDescriptionToShowUserIfParsingFails = parameters.dateFormat.get();
        dateFormatter = DateTimeFormatter.ofPattern(dateFormatDescriptionToShowUserIfParsingFails, locale);
      } else {
        output.postStatus("No date format specified, using ISO LOCAL DATE format 'yyyy-MM-dd'", this);
        dateFormatDescriptionToShowUserIfParsingFails = "ISO-8601 default format 'yyyy-MM-dd'";
        dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE;
      }

      if (!Null.isEmpty(parameters.dateTimeFormat.get())) {
        dateTimeFormatDescriptionToShowUserIfParsingFails = parameters.dateTimeFormat.get();
        dateTimeFormatter = DateTimeFormatter.ofPattern(dateTimeFormatDescriptionToShowUserIfParsingFails, locale);
      } else {
        output.postStatus("No date format specified, using format 'yyyy-MM-dd HH:mm'", this);
        dateTimeFormatDescriptionToShowUserIfParsingFails = "ISO-8601 default format 'yyyy-MM-dd HH:mm'";
        // The default date-time pattern is fixed to Locale.US, so it parses the same way whatever
        // locale parameter is chosen. Text with only a date, or with seconds, does not fit this
        // pattern and fails.
        dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);
      }
      // ParseException comes from header problems or bad numbers. DateTimeParseException comes
      // from bad date cells. Either one aborts before any row is added.
      rows = readRows(metadataTableObject, columnNames, rowIterator, locale, dateFormatter, dateFormatDescriptionToShowUserIfParsingFails, dateTimeFormatter, dateTimeFormatDescriptionToShowUserIfParsingFails, output);
      output.postStatus("Parsed " + rows.size() + " rows, adding them to Metadata", this);
      // An empty list would still open an undo block and record a "Rows imported" history entry
      // with a count of zero.
      if (rows.size() != 0) { // don't log a no-op...
        // The table is changed inside a Callable handed to the executor, not directly on the
        // calculating thread.
        executor.execute(new Callable<Object>() {
          @Override
          public Object call() throws Exception {
            addRows(metadataTableObject, rows, getApplicationContext());
            return null;
          }
        });
      } else {
        output.postMessage("No rows imported. Please ensure the correct delimiter is used, the metadata table columns are set up, and (some of) the file's headers match them.", this);
      }
    } catch (ParseException
      | DateTimeParseException
      | IOException
      | IllegalArgumentException e) {
      // The file path is added to the message, which is both posted and rethrown as a warning. The
      // table is then not posted. IllegalArgumentException also covers charset names that
      // Charset.forName rejects.
      String errorString = e.getMessage() + ". Please review file '" + file.getAbsolutePath() + "'";
      output.postMessage(errorString, this);
      throw new AlgoWarningException(errorString, e);
    }
    // This is reached only when no exception occurred. The posted object is the same input table,
    // now with any merged rows.
    post(METADATA_TABLE_CHANNEL, output, metadataTableObject);
  }

  /**
   * Matches header columns to table columns, checks that key columns are present, then converts
   * every remaining file row into a MetadataRow. No row is returned until the whole file has
   * parsed without error.
   */
  List<MetadataRow> readRows(final MetadataTableObject metadataTableObject,
                             final String[] columnNames,
                             final Iterator<String[]> rowIterator,
                             final Locale locale,
                             final DateTimeFormatter dateFormatter,
                             final String dateFormatDescriptionToShowUserIfParsingFails,
                             final DateTimeFormatter dateTimeFormatter,
                             final String dateTimeFormatDescriptionToShowUserIfParsingFails,
                             final OutputHandler output) throws ParseException {
    final List<MetadataRow> rows = new ArrayList<>();
    // removeAll below changes this list. After matching, it holds only the table columns missing
    // from the file header.
    final List<MetadataColumn<?>> metadataTableColumns = MetadataBridge.instance().columnsOf(metadataTableObject);
    // One builder is reused for every row, and done() is called once per file row to produce that
    // row.
    final MetadataRow.Builder rowBuilder = MetadataRow.build();
    // LinkedHashMap keeps the file's column order, which is the order used for the matched-columns
    // status and for reading cells.
    final Map<Integer, MetadataColumn<?>> columnIndexToMetadataColumn = new LinkedHashMap<>();
    final StringJoiner unmatchedMetadataFileColumns = new StringJoiner(", ", "[", "]");
    // Without an empty value, an unused joiner would print "[]" with length 2, and the check
    // before the unmatched status would always pass.
    unmatchedMetadataFileColumns.setEmptyValue("");

    for (int columnIndexFromFile = 0; columnIndexFromFile < columnNames.length; columnIndexFromFile++) {
      // A null header cell becomes "". Empty names never match, so they are listed as unmatched.
      // For example, the header "ID,,Age" reports an empty entry among the unmatched columns.
      final String name = Null.cond(columnNames[columnIndexFromFile], "");
      // Matching ignores case, so a file header "sample id" matches a table column "Sample ID".
      // The result is null when nothing matches.
      final MetadataColumn<?> matchedColumn = findColumn(metadataTableColumns, name);
      if (matchedColumn != null && !Null.isEmpty(name)) {
        // Because matching ignores case, headers such as "Age" and "AGE" both map to one column,
        // and that is rejected here.
        if (columnIndexToMetadataColumn.containsValue(matchedColumn)) {
          throw new ParseException("Imported file contains duplicate Metadata header: " + matchedColumn.name(), 0);
        }
        columnIndexToMetadataColumn.put(columnIndexFromFile, matchedColumn);
      } else {
        unmatchedMetadataFileColumns.add(name);
      }
    }
    // A header with no matching column usually means the wrong delimiter split the whole line into
    // a single name.
    if (columnIndexToMetadataColumn.size() == 0) {
      throw new ParseException("Imported file contains no data that match the Metadata headers. Please ensure the correct delimiter is used, the metadata table columns are set up, and (some of) the file's headers match them.", 0);
    }

    // Every key column of the metadata table must be present in the file header.
    metadataTableColumns.removeAll(columnIndexToMetadataColumn.values());
    for (MetadataColumn<?> unmatchedColumn : metadataTableColumns) {
      if (unmatchedColumn.constraint().equals(MetadataColumnConstraint.KEY)) {
        throw new ParseException("Imported file MUST contain the key column '" + unmatchedColumn.name() + "' in the Metadata column header.", 0);
      }
    }

    // Partial column import is allowed; report the matched and unmatched columns.
    final StringJoiner matchedColumns = new StringJoiner(", ", "[", "]");
    columnIndexToMetadataColumn.values().stream().forEach((matchedColumn) -> matchedColumns.add(matchedColumn.name()));
    output.postStatus("Matched columns: " + matchedColumns.toString(), this);
    // This is true only when at least one file header went unmatched, because of the empty value
    // set above.
    if (unmatchedMetadataFileColumns.length() > 0) {
      output.postStatus("Unmatched columns from imported file: " + unmatchedMetadataFileColumns.toString(), this);
    }
    if (metadataTableColumns.size() > 0) {
      final StringJoiner unmatchedMetadataTableColumnNames = new StringJoiner(", ", "[", "]");
      metadataTableColumns.stream().forEach((unmatchedColumn) -> unmatchedMetadataTableColumnNames.add(unmatchedColumn.name()));
      output.postStatus("Unmatched columns from metadata table: " + unmatchedMetadataTableColumnNames.toString(), this);
    }
    // The iterator now points past the header and the offset rows, so every remaining row is data.
    while (rowIterator.hasNext()) {
      final String[] rowFromFile = rowIterator.next();
      for (final Map.Entry<Integer, MetadataColumn<?>> entry : columnIndexToMetadataColumn.entrySet()) {
        final Integer columnIndex = entry.getKey();
        // Rows shorter than the header simply skip their missing trailing cells. For example, a
        // 2-cell row gives no value for a column matched at index 3.
        if (columnIndex >= rowFromFile.length) {
          continue;
        }
        // Null or whitespace-only cells bypass type conversion, so a blank cell in a number or
        // date column does not fail parsing. The raw text is stored unchanged.
        if (rowFromFile[columnIndex] == null || rowFromFile[columnIndex].trim().length() == 0) {
          // blank values are stored as they are
          rowBuilder.put(entry.getValue(), rowFromFile[columnIndex]);
        } else if (entry.getValue().type().equals(MetadataColumnType.DOUBLE)) {
          // A bad number throws ParseException and ends the whole import, not just this row.
          rowBuilder.put(entry.getValue(), parseDecimal(rowFromFile[columnIndex], locale));
        } else if (entry.getValue().type().equals(MetadataColumnType.DATE)) {
          rowBuilder.put(entry.getValue(), parseDate(rowFromFile[columnIndex], dateFormatter, dateFormatDescriptionToShowUserIfParsingFails));
        } else if (entry.getValue().type().equals(MetadataColumnType.DATE_TIME)) {
          rowBuilder.put(entry.getValue(), parseDateTime(rowFromFile[columnIndex], dateTimeFormatter, dateTimeFormatDescriptionToShowUserIfParsingFails));
        } else {
          // treat as a string
          rowBuilder.put(entry.getValue(), rowFromFile[columnIndex]);
        }
      }
      final MetadataRow row = rowBuilder.done();
      // Rows that produced nothing are dropped, and so are rows whose matched columns all read
      // back as null (next check).
      if (row.equals(MetadataRow.empty())) {
        continue;
      }
      if (isRowBlank(row, columnIndexToMetadataColumn.values())) {
        continue;
      }
      rows.add(row);
    }
    return rows;
  }

  /**
   * Returns true if the row has no value in any of the specified columns.
   */
  private static boolean isRowBlank(final MetadataRow row, final Collection<MetadataColumn<?>> columns) {
    // Returns false at the first column holding a value. readRows never passes an empty
    // collection, because it throws earlier when no columns match.
    for (final MetadataColumn<?> column : columns) {
      if (row.valueAt(column) != null) {
        return false;
      }
    }
    return true;
  }

  /**
   * Adds the specified rows to the MetadataTableObject.
   */
  static void addRows(final MetadataTableObject metadataTableObject, final List<MetadataRow> rows, final ApplicationContext applicationContext) throws AlgoWarningException {
    try {
      // The merge and the history entry share one undo and event block, so users undo the import
      // as a single step.
      metadataTableObject.startUndoAndEventBlock("Importing rows");
      MetadataBridge.instance().mergeRows(metadataTableObject, rows);
      final HistoryEntry history = new HistoryEntry("Rows imported", applicationContext);
      // "%,d" groups digits with the default locale's separator, so 12345 rows are shown as
      // "12,345" under an English locale.
      history.addParameterEntry("Row count", String.format("%,d", rows.size()));
      metadataTableObject.addHistory(history);
      metadataTableObject.endUndoAndEventBlock();
    } catch (MetadataConstraintViolationException e) {
      // A constraint violation raised while merging, for example by conflicting key values, is
      // reported as a warning with the original as its cause.
      throw new AlgoWarningException("Row import failed: " + e.getMessage(), e);
    }
  }

  /**
   * Opens a row iterator of the specified file. If the file is a spreadsheet,
   * a spreadsheet row iterator is used, otherwise the file is opened as text
   * with the specified encoding and separators.
   */
  private static MetadataImportTools.ClosableIterator openRowIterator(final File file, final ImportMetadataRowsParameters parameters) throws IOException {
    // Spreadsheets ignore the encoding, separator and quote parameters, which apply only to text
    // files.
    if (MetadataImportTools.isSpreadsheet(file)) {
      return MetadataImportTools.getSpreadsheetRowIterator(file);
    } else {
      // Only the first character of the quote parameter is used. Charset.forName throws an
      // IllegalArgumentException subclass for a bad name, and calculate catches it.
      return MetadataImportTools.getTextFileLineIterator(file, Charset.forName(parameters.encoding.get()), parameters.separator.get().getSymbol(), parameters.quoteChar.get().charAt(0));
    }
  }

  /**
   * Parses the specified text as a number using the number format of the specified locale,
   * with digit group separators disabled.
   *
   * @param text                the text to parse
   * @param locale              use this to set which number format to parse the text in
   * @return the parsed number
   * @throws java.text.ParseException If parsing fails
   */
  static Number parseDecimal(final String text, final Locale locale) throws ParseException {
    // With grouping off, separators are not skipped. In English "1,500" stops at index 1, and in
    // German "1.5" stops at index 1. Both fail the full-length check instead of giving 1500 or 1.
    final NumberFormat localeSpecificFormat = NumberFormat.getInstance(locale);
    // digit group separators are not accepted
    localeSpecificFormat.setGroupingUsed(false);
    final ParsePosition parsePosition = new ParsePosition(0);
    // The ParsePosition form returns null and leaves the index at 0 when the text does not start
    // with a number. For example, " 3" fails because of its leading space.
    Number result = localeSpecificFormat.parse(text, parsePosition);

    // The whole text must be used up. "12abc" parses 12 but stops at index 2, not 5, so it is
    // rejected.
    if (text.length() == parsePosition.getIndex() && result != null) { // fully parsed, all good
      return result;
    }
    String errorString = "Could not parse decimal: '" + text + "'";
    if (localeSpecificFormat instanceof DecimalFormat) {
      errorString += " using locale '" + locale.getDisplayName() + "'";
    }
    // The error offset is where parsing stopped, which helps locate the bad character.
    throw new ParseException(errorString, parsePosition.getIndex());
  }

  /**
   * Parses the specified text as a date using the specified formatter.
   *
   * @param text                        the text to parse
   * @param formatter                   the formatter to use
   * @param descriptionOfFormatForErrMsg this string describing the format will be included in the exception if parsing fails
   * @return date
   * @throws DateTimeParseException If parsing fails
   */
  static LocalDate parseDate(final String text, final DateTimeFormatter formatter, final String descriptionOfFormatForErrMsg) throws DateTimeParseException {
    try {
      // The formatter decides what is accepted. Under ISO_LOCAL_DATE, a value like "3/4/21" fails
      // at index 0.
      return LocalDate.parse(text, formatter);
    } catch (DateTimeParseException e) {
      String errorString = "Could not parse date text: '" + text;

      if (!Null.isEmpty(descriptionOfFormatForErrMsg)) {
        errorString += "' using specified format '" + descriptionOfFormatForErrMsg + "'";
      }
      // This throws again with the format description and the error index in the message, keeping
      // the original exception as the cause.
      throw new DateTimeParseException(errorString + ". Parsing failed around index " + e.getErrorIndex(), text, e.getErrorIndex(), e);
    }
  }

  /**
   * Parses the specified text as a date and time using the specified formatter.
   *
   * @param text                        the text to parse
   * @param formatter                   the formatter to use
   * @param descriptionOfFormatForErrMsg this string describing the format will be included in the exception if parsing fails
   * @return date time
   * @throws DateTimeParseException If parsing fails
   */
  static LocalDateTime parseDateTime(final String text, final DateTimeFormatter formatter, final String descriptionOfFormatForErrMsg) throws DateTimeParseException {
    try {
      // The formatter must cover both date and time fields, because LocalDateTime cannot be built
      // from date-only text.
      return LocalDateTime.parse(text, formatter);
    } catch (DateTimeParseException e) {
      String errorString = "Could not parse date/time text: '" + text;

      if (!Null.isEmpty(descriptionOfFormatForErrMsg)) {
        errorString += "' using specified format '" + descriptionOfFormatForErrMsg + "'";
      }
      // Same wrapping as parseDate, so messages name the expected format and where parsing failed.
      throw new DateTimeParseException(errorString + ". Parsing failed around index " + e.getErrorIndex(), text, e.getErrorIndex(), e);
    }
  }

  /**
   * Returns a filter matching columns having the specified name, ignoring case.
   */
  private static Filter<MetadataColumn<?>> columnNameFilter(final String name) {
    return new Filter<MetadataColumn<?>>() {
      @Override
      public boolean doesInclude(final MetadataColumn<?> source) {
        // name is never null here, because readRows turns null headers into "" before calling
        // findColumn.
        return name.equalsIgnoreCase(source.name());
      }
    };
  }

  /**
   * Get the named column from the specified collection.
   */
  private static MetadataColumn<?> findColumn(final List<MetadataColumn<?>> columns, final String columnName) {
    // The filter matches by name ignoring case. readRows treats a null result as no match.
    return (MetadataColumn<?>) IterableTools.filter(columns, columnNameFilter(columnName));
  }

  @Override
  protected AlgoParametersInterpreter getInterpreter(final AlgoParameters parameters) {
    // Returns the typed parameters view, built afresh on each call.
    return createParameters(parameters);
  }
}
