/*
 * Exports the history of one element as CSV in UTF-8: a fixed quoted header row, then one row per
 * history entry, with CRLF line endings. formatEntry joins seven fields, each wrapped in quotes
 * with embedded quotes doubled. Parameters and referred object names are first flattened into
 * comma-separated text that sits inside a single field.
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public final class CsvHistoryExportPlugin extends ExportPlugin {
    /**
     * Day-month-year with 24-hour time, one formatter shared by every instance of this plugin.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    @Override
    public String getName() {
        return "History CSV";
    }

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

    protected ClcFileFilter createFileFilter() {
        return new HistoryCsvFileFilter();
    }

    /**
     * accept returns true for every file regardless of its extension.
     */
    private static final class HistoryCsvFileFilter extends ClcFileFilter {
        public HistoryCsvFileFilter() {
            super(new String[]{"csv"}, "History CSV (.csv)");
        }

        @Override
        public boolean accept(File file) {
            return true;
        }
    }

    

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters similarParameters) {
        ExportAlgoParameters params = super.getParameters(similarParameters);
        // Output is named after the input, so an input called Reads gives "Reads (history)"
        // followed by the extension.
        params.fileNamePattern.put("{input} (history).{extension}");
        return params;
    }

    @Override
    public boolean canExport(Class<?>[] inputClasses) {
        // Exactly one element, which must be a ClcObject but neither a FileObject nor a
        // FolderObject.
        return inputClasses != null && inputClasses.length == 1 && ClcObject.class.isAssignableFrom(inputClasses[0]) && !(FileObject.class.isAssignableFrom(inputClasses[0])) && !(FolderObject.class.isAssignableFrom(inputClasses[0]));
    }

    @Override
    public boolean doExport(ClcObject[] clcSourceObjects, BufferedOutputStream out, Map<String, Object> extraParams,
                            Activity activity) throws IOException, PersistenceException, InterruptedException {

        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
        // Only the first source object is exported; further objects are ignored.
        ClcObject object = clcSourceObjects[0];

        writer.write("\"Description\"");
        writer.write(',');
        writer.write("\"Version\"");
        writer.write(',');
        writer.write("\"Modified by\"");
        writer.write(',');
        writer.write("\"Parameters\"");
        writer.write(',');
        writer.write("\"Comments\"");
        writer.write(',');
        writer.write("\"Date\"");
        writer.write(',');
        writer.write("\"Originates from\"");
        writer.write("\r\n");

        List<? extends HistoryEntry> entries = object.getHistory().getEntries();
        for (HistoryEntry entry : entries) {
            String entryString = formatEntry(entry);
            writer.write(entryString);
            writer.write("\r\n");
        }
        // Flushed but not closed, so the stream stays open for the caller.
        writer.flush();
        return true;
    }

    private String formatEntry(HistoryEntry entry) {
        // Joining with quote-comma-quote and wrapping the result in quotes gives quoted fields;
        // the values A, 1 and B become "A","1","B".
        StringJoiner joiner = new StringJoiner("\",\"");
        joiner.add(escapeQuotes(Null.valueOf(entry.getDescription())));
        joiner.add(escapeQuotes(Null.valueOf(entry.getVersionInfo())));
        joiner.add(escapeQuotes(Null.valueOf(entry.getUserName())));
        joiner.add(escapeQuotes(formatParameters(entry.getParameterList())));
        joiner.add(escapeQuotes(Null.valueOf(entry.getComment())));
        // The only field not passed through escapeQuotes; the date pattern itself contains no
        // quote characters.
        joiner.add(dateFormat.format(entry.getDate()));
        joiner.add(escapeQuotes(formatReferredObjects(entry.getReferredObjectsNameMap())));
        return "\"" + joiner.toString() + "\"";
    }

    private String formatParameters(List<ParameterEntry> parameterList) {
        StringJoiner joiner = new StringJoiner(",");
        for (ParameterEntry parameterEntry : parameterList) {
            // Parameters k=3 and mode=fast become k=3,mode=fast inside one quoted field.
            joiner.add(parameterEntry.getParameterName() + "=" + parameterEntry.getParameterValue());
        }
        return joiner.toString();
    }

    private String formatReferredObjects(Map<String, String> referredObjectsNameMap) {
        StringJoiner joiner = new StringJoiner(",");
        for (Map.Entry<String, String> entry : referredObjectsNameMap.entrySet()) {
            // Only the map's values are written, with keys dropped and order following the map's
            // iteration.
            joiner.add(entry.getValue());
        }
        return joiner.toString();
    }

    private String escapeQuotes(String in) {
        // Doubling quotes is the CSV escape, so a"b becomes a""b inside its quoted field.
        return in.replace("\"", "\"\"");
    }

}
