/*
 * Imports a tab-separated RNAcentral identifier-mapping file into a four-column table of
 * RNAcentral id, database, external id and NCBI taxon id. doImport streams the input line by line
 * into a table builder and returns the finished table as the single imported object. The builder
 * is registered with a TemporaryObjectManager for the whole read and deregistered only after
 * finish succeeds, so the finally block discards a partly built table on any error and leaves a
 * finished one alone.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.go;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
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
import java.text.ParseException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ImportRnaCentralIdentifierMappingsPlugin extends ImportPlugin {

    // Constants
    public static final String PLUGIN_GROUP = "genomics";
    public static final String CLASS_KEY =
        "com.zalvevio.plugins.qiaseqsmallrnaanalysis.go.ImportGOMappingURSToMIMATPlugin";
    public static final double VERSION = 1.0;
    public static final String NAME = "Import RNAcentral Identifier Mappings";
    private static final ClcFileFilter FILE_FILTER =
        new ClcFileFilter(new String[]{"tsv"}, "RNAcentral identifier mappings in tab-separated format (.tsv)");

    public static final String ID_COLUMN = "RNAcentral id";
    public static final String DATABASE_COLUMN = "Database";
    public static final String EXTERNAL_ID_COLUMN = "External id";
    public static final String TAXON_ID_COLUMN = "NCBI taxon id";

    /**
     * Defines both the table headings and how many fields each line must supply, in this order.
     */
    private static final String[] COLUMNS = new String[] { ID_COLUMN, DATABASE_COLUMN, EXTERNAL_ID_COLUMN, TAXON_ID_COLUMN };

    public double getVersion() {
        return VERSION;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    public String getName() {
        return NAME;
    }

    protected ClcFileFilter createFileFilter() {
        return FILE_FILTER;
    }

    @Override
    public ClcObject[] doImport(BufferedInputStream inputStream, String sourceName, Map<String, ? extends Object> arguments, Activity activity) throws IOException, ParseException, PersistenceException, InterruptedException {

        GeneralClcTabular.Builder builder = GeneralClcTabular.createBuilder(sourceName, "", COLUMNS);
        GeneralClcTabular table = null;

        // At any point an exception is thrown, the table we built should be thrown away.
        TemporaryObjectManager temp = new TemporaryObjectManager();
        temp.registerCleanupable(builder);

        // Closing the readers also closes the supplied input stream.
        try(InputStreamReader reader = new InputStreamReader(inputStream)) {
            try(BufferedReader buffered = new BufferedReader(reader)) {
                // Counts non-blank lines reached, starting at 1, and is used only in the error
                // message.
                int lineNumber = 1;
                String line;
                while ((line = buffered.readLine()) != null) {
                    if (StringUtils.isBlank(line)) continue;

                    // StringUtils.split breaks on any run of whitespace, so spaces as well as tabs
                    // separate fields and empty fields vanish; a line such as "a\tb\tc\td\te"
                    // becomes the row [a, b, c, d], extra fields being dropped, while fewer than
                    // four fields aborts the import.
                    String[] split = StringUtils.split(line);
                    if (split.length < COLUMNS.length) {
                        throw new IOException("Invalid line at " + lineNumber + ": " + line);
                    }
                    Serializable[] row = new Serializable[COLUMNS.length];
                    for (int i = 0; i < COLUMNS.length; i++) {
                        row[i] = split[i];
                    }
                    builder.addRow(row);
                    lineNumber++;
                }

                table = builder.finish();
                temp.deregisterCleanupable(builder);
            }
        } finally {
            temp.disposeAll();
        }

        return new ClcObject[] { table };
    }
}
