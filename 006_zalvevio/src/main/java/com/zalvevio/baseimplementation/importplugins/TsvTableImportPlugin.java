/*
 * Reads tab-separated lines into a table named after the file. Options in the parameter map set
 * the number locale, whether the first line is data rather than column names, and whether blank
 * lines are skipped. The three-argument doImport runs with none of these set. The first line that
 * is not skipped fixes the header, and each later line becomes a row whose cells are converted by
 * CsvTableImportPlugin.parseCell with the chosen number format.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is a import plugin for tsv table files.
 * 
 */
public class TsvTableImportPlugin extends ImportPlugin {

    public static final String PLUGIN_GROUP = "free";
    /**
     * Parameter keys: LOCALE expects a Locale, and IGNORE_HEADER and IGNORE_EMPTYROWS expect a
     * Boolean. A value of another type fails at the cast in doImport, and a null Boolean fails
     * when unboxed.
     */
    public static final String LOCALE = "locale";
    public static final String IGNORE_HEADER = "ignore_header";
    public static final String IGNORE_EMPTYROWS = "ignore empty rows";
    public static final String CLASS_KEY = "table_tsv";

    /** File filter for tab separated table files. */
    public static final ClcFileFilter TSV_FILTER =
            new ClcFileFilter(new String[] {"tsv"}, "Table in tab separated format (.tsv)");

    /**
     * @return The version of this plugin.
     */
    @Override
    public double getVersion() {
        return 1;
    }

    /**
     * @return The class key of this plugin.
     */
    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    /**
     * @return The name of this plugin.
     */
    @Override
    public String getName() {
        return "TSV table importer";
    }

    /**
     * Creates the file filter for this plugin.
     */
    @Override
    protected ClcFileFilter createFileFilter() {
        return TSV_FILTER;
    }

    @Override
    public ClcObject[] doImport(BufferedInputStream stream, String filename, Activity activity)
            throws IOException, ParseException, PersistenceException, InterruptedException {
        // With an empty map the defaults apply: the default-locale number format, the first line
        // as header, and blank lines kept.
        return doImport(stream, filename, Collections.emptyMap(), activity);
    }

    @Override
    public ClcObject[] doImport(BufferedInputStream stream, String filename,
            Map<String, ? extends Object> parameters, Activity activity) throws IOException,
            ParseException, PersistenceException, InterruptedException {
        NumberFormat nf;
        // nf is handed to every cell conversion, so the locale decides which number format
        // parseCell receives.
        if (parameters.containsKey(LOCALE)) {
            Locale locale = (Locale) parameters.get(LOCALE);
            nf = NumberFormat.getNumberInstance(locale);
        } else {
            nf = NumberFormat.getNumberInstance();
        }

        boolean ignoreHeader = false;
        if (parameters.containsKey(IGNORE_HEADER)) {
            ignoreHeader = (Boolean) parameters.get(IGNORE_HEADER);
        }
        boolean ignoreEmptyRows = false;
        if (parameters.containsKey(IGNORE_EMPTYROWS)) {
            ignoreEmptyRows = (Boolean) parameters.get(IGNORE_EMPTYROWS);
        }

        CSVParser parser =
                new CSVParserBuilder().withSeparator('\t').build();
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream));

        // Stays null until the first line that is not skipped, which also marks the point where
        // the header is built.
        GeneralClcTabular.Builder builder = null;
        String line;
        while ((line = reader.readLine()) != null) {

            // Blank lines are skipped only on request. Otherwise a blank line is parsed like any
            // other, and as the first line it sets the header.
            if (StringUtils.isBlank(line) && ignoreEmptyRows) {
                continue;
            }

            if (builder == null) {

                String[] header;
                // When the first line is data, column names are made from its parsed cells and the
                // same line falls through to be added as the first row. Otherwise it only names
                // the columns and the loop moves on.
                if (ignoreHeader) {
                    // The first line is data, so generate column names for it
                    Serializable[] data = parseRow(line, parser, nf);
                    header = CsvTableImportPlugin.getUnnamedHeaderNames(data);
                } else {
                    header = parser.parseLine(line);
                }
                builder = GeneralClcTabular.createBuilder(filename, "", header);
                if (!ignoreHeader) {
                    continue;
                }
            }
            Serializable[] data = parseRow(line, parser, nf);
            builder.addRow(data);
        }

        // Returns null when the stream had no lines or every line was blank and skipped.
        if (builder != null)
            return new ClcObject[] {builder.finish()};
        return null;
    }

    /**
     * Returns one converted cell per tab-separated segment, in order, so "a\t1" gives two cells.
     * It is used for data rows and, when the header is ignored, for the first line that names are
     * generated from.
     */
    private static Serializable[] parseRow(String line, CSVParser parser, NumberFormat nf)
            throws IOException {

        String[] segments = parser.parseLine(line);

        Serializable[] cells = new Serializable[segments.length];
        for (int i = 0; i < segments.length; i++) {
            Serializable cell = CsvTableImportPlugin.parseCell(segments[i], nf);
            cells[i] = cell;
        }

        return cells;
    }
}
