/*
 * Reads a text or spreadsheet file row by row and keys each row by the trimmed value in the
 * sample-name column. It then replaces the input sample report's metadata map with one entry per
 * sample, and each entry maps attribute names to the column values chosen by the mappings
 * parameter. calculate first checks the input, the file, the name column and the encoding, and
 * posts a message and returns without changes when any check fails. After reading, it writes the
 * new map and a history entry inside a single undo and event block.
 */
package com.zalvevio.api.clc.editors.samplereport.metadataimport;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.clc.util.MetadataImportTools;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

public class ImportSampleReportMetadataAlgo extends Algo {
    public static final String NAME = "Import report metadata";
    public static final String CLASS_KEY = "import_sample_report_metadata";
    public static final double VERSION = 1;

    public ImportSampleReportMetadataAlgo(ApplicationContext ctx) {
        super(ctx);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        AlgoParameters parameters = super.createNewDefaultParameterObject();

        // The interpreter writes its defaults into the same parameters object, which is then
        // returned.
        ImportSampleReportMetadataParameters p = new ImportSampleReportMetadataParameters(parameters);
        p.setToDefault();
        return parameters;
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor callableThreadExecutor)
            throws AlgoException, InterruptedException {
        ImportSampleReportMetadataParameters parameters = new ImportSampleReportMetadataParameters(getParameters());
        // The count is checked first, so next() is reached only when there is exactly one input.
        if (getInputObjectsCount() != 1 ||
                !(getInputObjectsIterator().next() instanceof SampleReport)) {

            handler.postMessage("The input must consists of precisely one sample report", this);
            return;
        }

        File file = parameters.file.getFile();
        if (file == null) {
            handler.postMessage("Error: no file specified.", this);
            return;
        }
        if (!file.exists()) {
            handler.postMessage("Error: the file '" + file.getAbsolutePath() + "' does not exist.", this);
            return;
        }
        if (!file.canRead()) {
            handler.postMessage("Error: cannot access '" + file.getAbsolutePath() + "'.", this);
            return;
        }

        // This key is mandatory but defaults to null, so null means it was never set.
        Integer nameColumn = parameters.nameColumnIndex.get();
        if (nameColumn == null) {
            handler.postMessage("Error: no name-column index specified.", this);
            return;
        }

        String encodingName = parameters.encoding.get();
        // The encoding is checked before reading because Charset.forName in getLineIterator throws
        // on an unknown name.
        if (!Charset.availableCharsets().containsKey(encodingName)) {
            handler.postStatus("Error: unknown encoding: " + encodingName, this);
            return;
        }


        Map<String, Pair<Integer, Object[]>> data = CreateMap.of();

        // The line numbers are only used in status messages.
        int line = 1;
        // try-with-resources closes the iterator on every exit path, including the IOException
        // path.
        try (MetadataImportTools.ClosableIterator iter = getLineIterator(file, parameters)) {
            if (parameters.namedColumns.get()) {
                iter.next();
                ++line;
            }

            for (int i = 0; i < parameters.offset.get(); i++) {
                iter.next();
                ++line;
            }

            while (iter.hasNext()) {
                Object[] fields = iter.next();
                if (nameColumn < fields.length) {
                    // If two rows share a name, the later row replaces the earlier one.
                    // String.valueOf turns a null cell into the text "null".
                    data.put(String.valueOf(fields[nameColumn]).trim(), Pair.of(line, fields));
                } else {
                    // A row that is too short is skipped, but it still advances the line count.
                    handler.postMessage("Ignoring line " + line + " - too few columns.", this);
                }
                ++line;
            }

        } catch (IOException ex) {
            // A read error ends the run before the report is touched.
            handler.postMessage("An error occurred while reading '" + file.getAbsolutePath() + "'.", this);
            return;
        }

        // Turns the attribute:column strings into a map from attribute name to column index.
        Map<String, Integer> mappings = MetadataImportTools.decodeMappings(parameters.mappings.getAll());

        SampleReport report = (SampleReport) getInputObjectsIterator().next();
        // Replacing the metadata and adding the history entry happen inside one undo block, so
        // they can be undone together.
        report.startUndoAndEventBlock("Add metadata to sample report");
        report.setMetadataMap(createMetadataMap(data, nameColumn, mappings));
        handler.postMessage("Added metadata to sample report", this);
        report.addHistory(new HistoryEntry("Imported metadata", getApplicationContext()));
        report.endUndoAndEventBlock();
    }

    /**
     * Builds one map per sample from attribute name to the cell text found at the mapped index. An
     * index past the end of a row stores null; for example, a mapping of age:5 on a 4-field row
     * stores age to null.
     */
    private Map<String, Map<String, String>> createMetadataMap(
            Map<String, Pair<Integer, Object[]>> file_data,
            int nameColumn,
            Map<String, Integer> mappings) {

        Map<String, Map<String, String>> result = CreateMap.of();
        for (Map.Entry<String, Pair<Integer, Object[]>> entry : file_data.entrySet()) {
            Object[] fields = entry.getValue().right();
            Map<String, String> additional = CreateMap.of();
            for (Map.Entry<String, Integer> mapping : mappings.entrySet()) {
                String field = (mapping.getValue() < fields.length ?
                                String.valueOf(fields[mapping.getValue()]) :
                                null);
                additional.put(mapping.getKey(), field);
            }

            result.put(entry.getKey(), additional);
        }

        return result;
    }

    private MetadataImportTools.ClosableIterator getLineIterator(
            File file,
            ImportSampleReportMetadataParameters p) throws IOException {

        // Spreadsheets are read without the encoding, separator and quote settings.
        if (MetadataImportTools.isSpreadsheet(file)) {
            return MetadataImportTools.getSpreadsheetRowIterator(file);
        }

        // Only the first character of the separator and of the quote-character strings is used.
        return MetadataImportTools.getTextFileLineIterator(file,
                                                           Charset.forName(p.encoding.get()),
                                                           p.separator.get().charAt(0),
                                                           p.quoteChar.get().charAt(0));
    }
}
