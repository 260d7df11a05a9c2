/*
 * Writes the history of one element as UTF-8 CSV: a header row, then one row per history entry,
 * each ending in CRLF. Header labels and row fields are quoted with embedded double quotes
 * doubled, and the seven fields in createCsvLine follow the header order. Parameters and referred
 * objects are flattened into single comma-joined cells. canExport limits input to a single
 * ClcObject that is neither a file nor a folder, and getParameters supplies
 * CsvHistoryExportParameters.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.history.ParameterEntry;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

/**
 * Support for exporting an {@link ClcObject}'s history in CSV format.
 */
public final class CsvHistoryExportPlugin extends ExportPlugin {

    private static final String UTF_8 = "UTF-8";
    private static final char DELIMITER = ',';
    private static final String LINE_BREAK = "\r\n";

    /**
     * Day, month and four-digit year, then 24-hour time; the output holds only digits, dashes, a
     * space and colons.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private static final String EXPORT_PLUGIN_NAME = "History CSV";

    @Override
    public String getName() {
        return EXPORT_PLUGIN_NAME;
    }

    @Override
    public String getDescription() {
        return "Export the history of an element in CSV format";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "history_csv";
    }

    @Override
    protected ClcFileFilter createFileFilter() {
        return new CsvHistoryFileFilter();
    }

    /**
     * CSV file filter that accepts every file.
     */
    private static final class CsvHistoryFileFilter extends ClcFileFilter
    {
        /**
         * The .csv extension and description are kept for display, while accept is overridden so
         * that no file is ever rejected.
         */
        public CsvHistoryFileFilter() {
            super(new String[]{"csv"}, "History CSV (.csv)");
        }
        @Override
        public boolean accept(final File f) {
            return true;
        }
    }

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters parameters) {
        return new CsvHistoryExportParameters(parameters);
    }
    @Override
    public boolean canExport(Class<?>[] objectTypes) {
        return objectTypes != null
                && objectTypes.length == 1
                && ClcObject.class.isAssignableFrom(objectTypes[0])
                && !FileObject.class.isAssignableFrom(objectTypes[0])
                && !FolderObject.class.isAssignableFrom(objectTypes[0]);
    }

    @Override
    public boolean doExport(ClcObject[] objects,
                            BufferedOutputStream stream,
                            Map<String, Object> properties,
                            Activity activity) throws IOException, PersistenceException, InterruptedException {

        // The writer is flushed but not closed, so the stream stays open for the caller.
        Writer writer = new PrintWriter(new OutputStreamWriter(stream, UTF_8));
        // Only the first object is exported, since canExport admits a single type.
        ClcObject object = objects[0];
        writer.write(encodeStringForCsv("Description"));
        writer.write(DELIMITER);

        writer.write(encodeStringForCsv("Version"));
        writer.write(DELIMITER);

        writer.write(encodeStringForCsv("Modified by"));
        writer.write(DELIMITER);

        writer.write(encodeStringForCsv("Parameters"));
        writer.write(DELIMITER);

        writer.write(encodeStringForCsv("Comments"));
        writer.write(DELIMITER);

        writer.write(encodeStringForCsv("Date"));
        writer.write(DELIMITER);

        writer.write(encodeStringForCsv("Originates from"));
        // The last header cell ends with the line break instead of a delimiter, giving seven
        // header cells.
        writer.write(LINE_BREAK);

        for (HistoryEntry historyEntry : object.getHistory().getEntries()) {
            writer.write(createCsvLine(historyEntry));
            writer.write(LINE_BREAK);
        }

        writer.flush();
        return true;
    }

    @Override
    public Optional<String> getHelpID() {
        return Optional.of("Export_history");
    }

    /**
     * Wraps the text in quotes and doubles any inner quote, so He said "hi" becomes "He said
     * ""hi""".
     */
    private static String encodeStringForCsv(String string) {
        return '"' + string.replace("\"", "\"\"") + '"';
    }

    private String createCsvLine(HistoryEntry historyEntry) {

        // Joining cells with "," between quote pairs and adding one quote at each end gives each
        // cell the same quoted form, so the field helpers only need to double inner quotes. The
        // date cell is left unescaped because its format contains no quote.
        StringJoiner csvLine = new StringJoiner("\",\"");
        csvLine.add(encodeCsvString(Null.valueOf(historyEntry.getDescription())));
        csvLine.add(encodeCsvString(Null.valueOf(historyEntry.getVersionInfo())));
        csvLine.add(encodeCsvString(Null.valueOf(historyEntry.getUserName())));
        csvLine.add(encodeCsvString(createParameterString(historyEntry.getParameterList())));
        csvLine.add(encodeCsvString(Null.valueOf(historyEntry.getComment())));
        csvLine.add(DATE_FORMAT.format(historyEntry.getDate()));
        csvLine.add(encodeCsvString(createReferredObjectsString(historyEntry.getReferredObjectsNameMap())));
        return "\"" + csvLine.toString() + "\"";
    }

    private String createParameterString(List<ParameterEntry> parameters) {
        StringJoiner parameterString = new StringJoiner(",");
        for (ParameterEntry parameter : parameters) {

            // Each parameter becomes name=value, so two parameters give a=1,b=2 in one cell; a
            // comma inside a value is not escaped here but stays inside the quoted cell.
            parameterString.add(parameter.getParameterName() + "=" + parameter.getParameterValue());
        }
        return parameterString.toString();
    }

    private String createReferredObjectsString(Map<String, String> referredObjectsId2Name) {
        StringJoiner parameterString = new StringJoiner(",");
        // Only the names, which are the map values, are written, in the map's iteration order; the
        // ids are dropped.
        for (Map.Entry<String, String> referredObjectIdAndName : referredObjectsId2Name.entrySet()) {
            parameterString.add(referredObjectIdAndName.getValue());
        }
        return parameterString.toString();
    }

    private String encodeCsvString(String string) {
        return string.replace("\"", "\"\"");
    }

}
