package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.base.workflow.control.parameter.MetadataValueSourceType;
import com.zalvevio.api.clc.util.tabular.TabularImport;
import com.zalvevio.api.clc.util.tabular.TabularImportException;
import com.zalvevio.api.clc.util.tabular.TabularImportSettings;
import com.zalvevio.api.clc.util.tabular.TabularInterpreter;
import com.zalvevio.progene.base.tabular.TabularLoader;

import java.io.File;

/**
 * Implementation of a metadata value source backed by a file.
 */
public class MetadataFileAsValueSource extends MetadataTableArrayValueSource
        implements MetadataValueByObjectNameSource, MetadataValueSource, MetadataEmbeddableValueSource {
    private final File file;
    private final ClcUrlBean metadataClcUrl;

    private MetadataFileAsValueSource(File file, String[][] table, ClcUrlBean metadataClcUrl)
            throws MetadataValueParseException {
        // The URL's name becomes the source name.
        super(table, metadataClcUrl.getName());
        this.file = file;
        this.metadataClcUrl = metadataClcUrl;
    }

    @Override
    public MetadataValueSourceType getSourceType() {
        return MetadataValueSourceType.FILE;
    }

    @Override
    public ClcUrlBean getMetadataClcUrl() {
        return metadataClcUrl;
    }

    @Override
    public String toString() {
        return metadataClcUrl.toString();
    }

    @Override
    public MetadataEmbeddedValueSource asEmbedded() {
        // The embedded source gets this source's columns, rows and URL, so iterating it yields the
        // same rows as iterating the file.
        return new MetadataEmbeddedValueSource(this.availableColumns, this.rows, this.metadataClcUrl);
    }

    public File getFile() {
        return file;
    }

    /**
     * Converts the given URL to a metadata value source.
     * @param urlBean points to the file
     * @return value source
     * @throws MetadataValueParseException if the URL does not point to a file or the file cannot be parsed
     */
    public static MetadataFileAsValueSource fromClcUrl(ClcUrlBean urlBean) throws MetadataValueParseException {
        File file;
        try {
            file = ParameterFactoryManager.getParameterFactory().getFileFromUrl(urlBean);
        } catch (InvalidClcUrlException e) {
            // A URL that cannot be resolved to a file is reported as a parse failure that carries
            // only the URL text.
            throw new MetadataValueParseException("URL does not point to a file: " + urlBean.getUrl());
        }
        return fromFile(file, urlBean);
    }

    /**
     * Constructs value source from given file, using the given URL as metadata ClcUrl.
     * @param file file the value source will represent
     * @param urlBean URL of value source
     * @return value source backed by given file
     * @throws MetadataValueParseException if the file cannot be parsed
     */
    public static MetadataFileAsValueSource fromFile(File file, ClcUrlBean urlBean)
            throws MetadataValueParseException {
        String [][] cells = getCells(file);
        return new MetadataFileAsValueSource(file, cells, urlBean);
    }

    /**
     * Construct a metadata value source from already parsed contents of the file.
     *
     * @param file      - file the value source will represent
     * @param table     - table to build value source on
     * @param metadataClcUrl - URL of value source
     * @return value source backed by given file
     * @throws MetadataValueParseException if the table cannot be parsed
     */
    public static MetadataFileAsValueSource givenContents(File file, String[][] table, ClcUrlBean metadataClcUrl)
            throws MetadataValueParseException {
        // No file is read here. The table is used as given, and file is only kept for getFile.
        return new MetadataFileAsValueSource(file, table, metadataClcUrl);
    }

    /**
     * Parses the given file as a tabular importer and returns the cells as a 2-dimensional string array.
     * @param file file to parse
     * @return cells of the file
     * @throws MetadataValueParseException if the file cannot be parsed as a tabular importer
     */
    private static String[][] getCells(File file) throws MetadataValueParseException {
        // create settings using headers
        TabularImportSettings settings = TabularImportSettings
                .begin()
                .ignoreHeaders(false).finish();

        // try-with-resources closes the import even when reading cells fails.
        try (final TabularImport tabularImport = TabularLoader.importTabular(file, settings)) {
            final TabularInterpreter interpreter = tabularImport.getInterpreter();
            final int rowCount = interpreter.getRowCount();
            final int columnCount = interpreter.getColumnCount();
            // Row 0 holds the headers, so there is one row more than the data. For example, 10
            // data rows and 3 columns give an 11 x 3 array, and every row has columnCount cells.
            final String[][] cells = new String[1 + rowCount][columnCount];
            final String[] headerRow = cells[0];
            for (int j = 0; j < columnCount; j++) {
                final String header = tabularImport.getHeader(j);
                headerRow[j] = toCell(header);
            }
            for (int i = 0; i < rowCount; i++) {
                final String[] row = cells[i + 1];
                for (int j = 0; j < columnCount; j++) {
                    // Data row i of the interpreter lands in cells row i + 1 because of the header
                    // row.
                    final String stringValue = interpreter.getFormattedValue(i, j);
                    row[j] = toCell(stringValue);
                }
            }
            return cells;
        } catch (TabularImportException e) {
            // The file name and the import's message go into the text, and the original exception
            // is kept as the cause.
            throw new MetadataValueParseException("Failed to parse " + file + ": " + e.getMessage(), e);
        }

    }
}
