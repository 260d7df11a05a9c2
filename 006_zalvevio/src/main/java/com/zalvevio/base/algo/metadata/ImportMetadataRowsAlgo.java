/*
 * Imports rows from a delimited text file or a spreadsheet into the one metadata table given as
 * input, changing that table and posting it back as output. checkParametersAndInput rejects a
 * wrong input, an unusable file, encoding or date pattern before any work starts. calculate opens
 * a line iterator, reads the header line, skips the configured offset and builds the date parsers.
 * createMetadataRows then matches file headers to table columns, ignoring case, and converts each
 * cell by its column type. A non-empty row list is merged through the object modification executor
 * under one undo block with a history entry, and parse or I/O failures become warnings.
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.UnreadableParameterException;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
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

@NonExclusive
public final class ImportMetadataRowsAlgo extends Algo {

  public static long algoVersionUID = 58303491305642300L;

  public static final String NAME = "Import Metadata rows into Metadata Table";

  public static final double VERSION = 1.0;

  /**
   * Appended to the no-match error in createMetadataRows; the leading space lets it follow that
   * sentence directly.
   */
  private static final String STANDARD_ERROR = " Please ensure the correct delimiter is used, the metadata table columns are set up, and (some of) the file's headers match them.";

  /**
   * The same channel serves as the modifying input and the default output, so calculate posts the
   * very table object it changed.
   */
  public static final ChannelDescription<MetadataTableObject> TABLE = new ChannelDescription<>("Metadata Table", "Metadata Table", MetadataTableObject.class, "MetadataTableObject");

  public ImportMetadataRowsAlgo(ApplicationContext applicationContext) {
    super(applicationContext);

    addInputChannel(TABLE.createModifyingInputChannel());

    addOutputChannel(TABLE.createDefaultOutputChannel());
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

  @Override
  protected ImportMetadataRowsParameters getInterpreter(AlgoParameters parameters) {
    return new ImportMetadataRowsParameters(parameters);
  }

  @Override
  public void checkParametersAndInput(Target<String> problems) {

    ImportMetadataRowsParameters p = new ImportMetadataRowsParameters(getParameters());

    // standard checks
    super.checkParametersAndInput(problems);

    // The empty branch is the accepted case: exactly one input object, and it is a metadata table.
    // Every check below returns on its first problem, so at most one problem is reported.
    if (getInputObjectsCount() == 1 && getInputObjectsIterator().next() instanceof MetadataTableObject) {
      
    }
    else {
      problems.put("The input must consist of precisely one metadata table");
      return;
    }

    // The checks run from cheapest to most specific: no file, missing file, unreadable file, then
    // a directory.
    File file = p.file.getFile();
    if (file == null) {
      problems.put("Error: no file specified.");
      return;
    }
    if (!file.exists()) {
      problems.put("Error: the file '" + file.getAbsolutePath() + "' does not exist.");
      return;
    }
    if (!file.canRead()) {
      problems.put("Error: cannot access '" + file.getAbsolutePath() + "'.");
      return;
    }
    if (file.isDirectory()) {
      problems.put("Error: cannot import a whole directory '" + file.getAbsolutePath() + "'.");
      return;
    }

    try {
      // The value is read only to see whether the parameter can be read at all; the result is
      // discarded.
      p.encoding.get();
    }
    catch (UnreadableParameterException upe) {
      problems.put("Error: the supplied encoding is invalid");
      return;
    }

    try {
      // An empty pattern is allowed because calculate falls back to default formatters. Only a
      // non-empty pattern is compiled, and ofPattern throws IllegalArgumentException for a
      // malformed one.
      String pattern = p.dateFormat.get();
      if (!Null.isEmpty(pattern)) {
        DateTimeFormatter.ofPattern(pattern);
      }
    }
    catch (IllegalArgumentException iae) {
      problems.put("Error: the supplied date pattern is invalid");
      return;
    }
    try {
      String pattern = p.dateTimeFormat.get();
      if (!Null.isEmpty(pattern)) {
        DateTimeFormatter.ofPattern(pattern);
      }
    }
    catch (IllegalArgumentException iae) {
      problems.put("Error: the supplied date time pattern is invalid");
      return;
    }
  }

  @Override
  public void calculate(final OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {

    final ImportMetadataRowsParameters p = new ImportMetadataRowsParameters(this.getParameters());

    File metadataToImport = p.file.getFile();

    // get a reference to the metadata table object to add the rows to
    final MetadataTableObject metadataTableObject = (MetadataTableObject) getInputObjectsIterator().next();

    // parse the table file and produce metadata rows

    try (MetadataImportTools.ClosableIterator lineIterator = getLineIterator(metadataToImport, p)) {

      // get the table header
      String[] headers = lineIterator.next();

      // skip the configured number of lines after the header
      for (int i = 0; i < p.offset.get(); i++) {
        lineIterator.next();
      }

      // The locale drives both date parsing and number parsing; with "de-DE", parseNumber reads
      // "3,5" as 3.5.
      Locale locale = Locale.forLanguageTag(p.locale.get());
      final DateTimeFormatter dateFormatter;
      final String dateFormatterPattern;
      if (!Null.isEmpty(p.dateFormat.get())) {
        dateFormatterPattern = p.dateFormat.get();
        dateFormatter = DateTimeFormatter.ofPattern(dateFormatterPattern, locale);
      }
      else {
        handler.postStatus("No date format specified, using ISO LOCAL DATE format 'yyyy-MM-dd'", this);
        // The pattern string here is only a description for error messages; parsing uses the ISO
        // formatter set on the next line.
        dateFormatterPattern = "ISO-8601 default format 'yyyy-MM-dd'";
        dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE;
      }
      final DateTimeFormatter dateTimeFormatter;
      final String dateTimeFormatterPattern;
      if (!Null.isEmpty(p.dateTimeFormat.get())) {
        dateTimeFormatterPattern = p.dateTimeFormat.get();
        dateTimeFormatter = DateTimeFormatter.ofPattern(dateTimeFormatterPattern, locale);
      }
      else {
        handler.postStatus("No date format specified, using format 'yyyy-MM-dd HH:mm'", this);
        dateTimeFormatterPattern = "ISO-8601 default format 'yyyy-MM-dd HH:mm'";
        // The fallback date-time formatter uses Locale.US rather than the user's locale.
        dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);
      }

      // create rows
      final List<MetadataRow> rows = createMetadataRows(
          metadataTableObject, headers,
          lineIterator, locale, dateFormatter, dateFormatterPattern, dateTimeFormatter, dateTimeFormatterPattern,
          handler);
      handler.postStatus("Parsed " + rows.size() + " rows, adding them to Metadata", this);

      // The table is modified only when at least one row was parsed; otherwise the user gets a
      // message and the table is posted unchanged.
      if (rows.size() != 0) {

        // modify the table through the object modification executor
        objectModificationExecutor.execute(new Callable<Object>() {
          @Override
          public Object call() throws Exception {
            // The change runs inside the executor's callable, so the merge and its history entry
            // happen together in that context.
            addRowsWithHistory(metadataTableObject, rows, getApplicationContext());
            return null;
          }
        });

      }
      else {
        handler.postMessage("No rows imported. Please ensure the correct delimiter is used, the metadata table columns are set up, and (some of) the file's headers match them.", this);
      }

    }
    catch (ParseException | DateTimeParseException | IOException | IllegalArgumentException e) {
      String message = e.getMessage() + ". Please review file '" + metadataToImport.getAbsolutePath() + "'";
      handler.postMessage(message, this);
      // The message is posted first and then rethrown, so the run stops with a warning and the
      // table is never posted.
      throw new AlgoWarningException(message, e);
    }

    // Reached only when parsing and the merge raised nothing.
    post(TABLE, handler, metadataTableObject);
  }

  /**
   * Builds a map from file column index to table column, rejects files with no matches, duplicate
   * matches or a missing key column, then converts every remaining line into a row. Matched and
   * unmatched columns are reported as status.
   */
  List<MetadataRow> createMetadataRows(MetadataTableObject metadataTable, String[] headers, Iterator<String[]> lineIterator, Locale locale, DateTimeFormatter dateParser, String datePattern, DateTimeFormatter dateTimeParser, String dateTimePattern, OutputHandler handler) throws ParseException {

    List<MetadataRow> rows = new ArrayList<>();

    // This list is later shrunk with removeAll, so it must be modifiable.
    List<MetadataColumn<?>> metadataColumns = MetadataBridge.instance().columnsOf(metadataTable);
    // One builder serves every line; each pass of the loop fills it and calls done() to produce
    // the row.
    MetadataRow.Builder rowBuilder = MetadataRow.build();

    // this map maps the headers of the imported file with the MetadataColumn of the table, used to check similarities between imported file and Metadata Table
    Map<Integer, MetadataColumn<?>> headerIndexToMetadataColumnMap = new LinkedHashMap<>();

    // headers of the imported file without a matching table column
    StringJoiner unmatched = new StringJoiner(", ", "[", "]");
    unmatched.setEmptyValue("");

    for (int i = 0; i < headers.length; i++) {
      // A null header becomes "", which can never match because the condition below requires a
      // non-empty header, so it lands in the unmatched list.
      String header = Null.cond(headers[i], "");
      MetadataColumn<?> mdColumn = getMetadataColumn(metadataColumns, header);
      // if we find the imported file's header in the MDT, continue processing the import
      if (mdColumn != null && !Null.isEmpty(header)) {
        // if the imported file has the same header twice in two different columns, inform the user, as we can't read duplicates
        if (headerIndexToMetadataColumnMap.containsValue(mdColumn)) {
          throw new ParseException("Imported file contains duplicate Metadata header: " + mdColumn.name(), 0);
        }
        headerIndexToMetadataColumnMap.put(i, mdColumn);
      }
      else {
        unmatched.add(header);
      }
    }
    if (headerIndexToMetadataColumnMap.size() == 0) {
      throw new ParseException("Imported file contains no data that match the Metadata headers." + STANDARD_ERROR, 0);
    }

    // keep only the table columns not referred to by the imported file
    metadataColumns.removeAll(headerIndexToMetadataColumnMap.values());

    // check if key columns were omitted from the import
    for (MetadataColumn<?> metadataColumn : metadataColumns) {
      // A key column missing from the file would leave rows without their key, so the import is
      // refused before any line is read.
      if (metadataColumn.constraint().equals(MetadataColumnConstraint.KEY)) {
        throw new ParseException("Imported file MUST contain the key column '" + metadataColumn.name() + "' in the Metadata column header.", 0);
      }
    }

    StringJoiner sj = new StringJoiner(", ", "[", "]");
    headerIndexToMetadataColumnMap.values().stream().forEach(m -> sj.add(m.name()));
    handler.postStatus("Matched columns: " + sj.toString(), this);
    if (unmatched.length() > 0) {
      handler.postStatus("Unmatched columns from imported file: " + unmatched.toString(), this);
    }

    if (metadataColumns.size() > 0) {
      StringJoiner unmatchedTable = new StringJoiner(", ", "[", "]");
      metadataColumns.stream().forEach(m -> unmatchedTable.add(m.name()));
      handler.postStatus("Unmatched columns from metadata table: " + unmatchedTable.toString(), this);
    }

    // parse the lines and produce metadata rows
    while (lineIterator.hasNext()) {

      String[] data = lineIterator.next();

      for (Map.Entry<Integer, MetadataColumn<?>> entry : headerIndexToMetadataColumnMap.entrySet()) {
        Integer index = entry.getKey();
        // Short lines are tolerated: with three matched headers and a line of two fields, the
        // third column is simply not set for that row.
        if (index < data.length) {


          // Blank cells skip conversion, so an empty number or date cell does not throw; the raw
          // value, possibly whitespace, is kept.
          if (data[index] == null || data[index].trim().length() == 0) {
            // missing or blank values are stored as they are, without parsing
            rowBuilder.put(entry.getValue(), data[index]);
          }
          else if (entry.getValue().type().equals(MetadataColumnType.DOUBLE)) {
            rowBuilder.put(entry.getValue(), parseNumber(data[index], locale));
          }
          else if (entry.getValue().type().equals(MetadataColumnType.DATE)) {
            rowBuilder.put(entry.getValue(), parseDate(data[index], dateParser, datePattern));
          }
          else if (entry.getValue().type().equals(MetadataColumnType.DATE_TIME)) {
            rowBuilder.put(entry.getValue(), parseDateTime(data[index], dateTimeParser, dateTimePattern));
          }
          else {
            rowBuilder.put(entry.getValue(), data[index]);
          }


        }
      }

      MetadataRow row = rowBuilder.done();

      // skip empty rows, e.g. from empty lines at the end of the file

      if (!row.equals(MetadataRow.empty()) && !isRowAllNulls(row, headerIndexToMetadataColumnMap.values())) {
        rows.add(row);
      }
      
    }
    return rows;
  }

  /**
   * Returns true only when every given column reads null in the row; an empty collection also
   * gives true.
   */
  private static boolean isRowAllNulls(MetadataRow row, Collection<MetadataColumn<?>> columns) {
    for (MetadataColumn<?> metadataColumn : columns) {
      if (row.valueAt(metadataColumn) != null) {
        return false;
      }
    }
    return true;
  }

  /**
   * The merge and the history entry happen between start and end of one undo and event block, so
   * the whole import undoes as a single step.
   */
  static void addRowsWithHistory(MetadataTableObject metadataTableObject, List<MetadataRow> rows, ApplicationContext applicationContext) throws AlgoWarningException {
    try {
      metadataTableObject.startUndoAndEventBlock("Importing rows");
      MetadataBridge.instance().mergeRows(metadataTableObject, rows);
      HistoryEntry entry = new HistoryEntry("Rows imported", applicationContext);
      // The count uses grouping in the default locale, so 1234 rows are recorded as "1,234" there.
      entry.addParameterEntry("Row count", String.format("%,d", rows.size()));
      metadataTableObject.addHistory(entry);
      metadataTableObject.endUndoAndEventBlock();
    }
    catch (MetadataConstraintViolationException mcve) {
      // A constraint violation during the merge, such as a conflicting key, is reported as a
      // warning carrying the original message.
      throw new AlgoWarningException("Row import failed: " + mcve.getMessage(), mcve);
    }
  }

  private static MetadataImportTools.ClosableIterator getLineIterator(File file, ImportMetadataRowsParameters p) throws IOException {

    // Spreadsheets are read without the encoding, separator and quote settings; those apply only
    // to text files, and only the first character of the quote parameter is used.
    if (MetadataImportTools.isSpreadsheet(file)) {
      return MetadataImportTools.getSpreadsheetRowIterator(file);
    }
    else {
      return MetadataImportTools.getTextFileLineIterator(file, Charset.forName(p.encoding.get()), p.separator.get().getSymbol(), p.quoteChar.get().charAt(0));
    }
  }

  /**
   * Parses with the locale's number format and demands that the whole string be consumed. Grouping
   * is off, so with Locale.US "1,234" stops at index 1, 1 differs from length 5, and a
   * ParseException is thrown instead of silently reading 1.
   */
  static Number parseNumber(String data, Locale locale) throws ParseException {
    NumberFormat f = NumberFormat.getInstance(locale);
    f.setGroupingUsed(false);
    ParsePosition pp = new ParsePosition(0);
    Number n = f.parse(data, pp);
    // check that the whole string was used
    if (data.length() != pp.getIndex() || n == null) {
      // Only DecimalFormat messages name the locale, since that is where the locale's separators
      // decide the result.
      if (f instanceof DecimalFormat) {
        throw new ParseException("Could not parse decimal: '" + data + "' using locale '" + locale.getDisplayName() + "'", pp.getIndex());
      }
      else {
        throw new ParseException("Could not parse decimal: '" + data + "'", pp.getIndex());
      }
    }
    return n;
  }

  /**
   * Rethrows a failure with the text, the pattern description and the error index, keeping the
   * original exception as cause. From calculate the pattern is never empty, since the default
   * branch supplies a description.
   */
  static LocalDate parseDate(String data, DateTimeFormatter dateFormatter, String datePattern) throws DateTimeParseException {
    try {
      return LocalDate.parse(data, dateFormatter);
    }
    catch (DateTimeParseException dte) {
      // rethrow with more specific exception message
      throw new DateTimeParseException(
          "Could not parse date text: '" + data + (Null.isEmpty(datePattern) ? "" : "' using specified format '" + datePattern + "'") + ". Parsing failed around index " + dte.getErrorIndex(),
          data,
          dte.getErrorIndex(),
          dte);
    }
  }

  /**
   * Same wrapping as parseDate, for the date-time columns and their formatter.
   */
  static LocalDateTime parseDateTime(String data, DateTimeFormatter dateTimeFormatter, String dateTimePattern) throws DateTimeParseException {
    try {
      return LocalDateTime.parse(data, dateTimeFormatter);
    }
    catch (DateTimeParseException dte) {
      // rethrow with more specific exception message
      throw new DateTimeParseException(
          "Could not parse date/time text: '" + data + (Null.isEmpty(dateTimePattern) ? "" : "' using specified format '" + dateTimePattern + "'") + ". Parsing failed around index " + dte.getErrorIndex(),
          data,
          dte.getErrorIndex(),
          dte);
    }
  }

  private static Filter<MetadataColumn<?>> columnNameFilter(final String name) {
    return new Filter<MetadataColumn<?>>() {

      @Override
      public boolean doesInclude(MetadataColumn<?> column) {
        // Matching ignores case, so "sample" in the file matches a column named "Sample"; name is
        // never null because headers are defaulted to "".
        return name.equalsIgnoreCase(column.name());
      }

    };
  }

  /**
   * The caller treats a null result as no matching column for the header.
   */
  private static MetadataColumn<?> getMetadataColumn(List<MetadataColumn<?>> metadataColumns, String header) {
    return IterableTools.filter(metadataColumns, columnNameFilter(header));
  }
}
