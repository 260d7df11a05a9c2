/*
 * Imports a tabular file as a metadata table. The file is wrapped as an ImportableTable, or a
 * caller supplies one, and every cell is checked first; any cell error stops the import before a
 * table exists. The table is then named after the file and built in one no-undo block: columns
 * first, then rows that look up their target columns by position, then a history entry. A
 * TemporaryObjectManager holds the table during building so a failure disposes it. The table is
 * released from the manager only once it is complete.
 */
package com.zalvevio.progene.base.metadata.importfromfile;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnConstraint;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.datatypes.bioinformatics.metadata.bridge.MetadataTableObjectImpl;
import com.zalvevio.progene.base.metadata.importsource.ImportableTable;
import com.zalvevio.progene.base.metadata.importsource.ImportableTable.ImportableTableColumn;
import com.zalvevio.progene.base.metadata.importsource.ImportableTable.ImportableTableRow;
import com.zalvevio.progene.base.metadata.importsource.TabularFileAsImportableTable;
import com.zalvevio.progene.base.metadata.importsource.TabularFileMetadataSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides a way to import data from a file into a metadata table
 */
public class FileToTableImporter {
    /**
     * Name used for the history entry that records the import.
     */
    public static final String NAME = "Import Metadata";
    /**
     * Parameter labels written to the history entry by createHistory.
     */
    static final String FILE_HISTORY_PARAMETER = "File";
    static final String DATE_PATTERN_HISTORY_PARAMETER = "Date pattern";
    static final String DATE_TIME_PATTERN_HISTORY_PARAMETER = "Date-time pattern";

    static final String BLANK_KEY_ERROR = "The key column cannot contain blank values";
    static final String DUPLICATE_KEY_ERROR_PREFIX = "The key column contains the same value multiple times: ";

    /**
     * Convenience entry point that reads the file with the given settings and then runs the shared
     * import path.
     */
    public static MetadataTableObject createFromFile(File file,
                                                     TabularFileMetadataSettings settings,
                                                     ApplicationContext applicationContext)
            throws FileToTableImporterException, FileToTableImporterUserException {
        TabularFileAsImportableTable importableMetadata = new TabularFileAsImportableTable(file, settings);

        return createFromFileGivenImportable(file, settings, importableMetadata, applicationContext);
    }

    public static MetadataTableObject createFromFileGivenImportable(File file,
                                                                    TabularFileMetadataSettings settings,
                                                                    ImportableTable importableMetadata,
                                                                    ApplicationContext applicationContext)
            throws FileToTableImporterUserException {
        List<? extends ImportableTableColumn> columns = importableMetadata.getColumns();
        List<? extends ImportableTableRow> rows = importableMetadata.getRows();

        // Fail the import if there are any issues
        Set<String> errorMessages = new LinkedHashSet<String>();

        for (ImportableTableRow row : rows) {
            for (ImportableTableColumn column : columns) {
                String errorMessage = row.getErrorMessage(column);

                if (errorMessage != null) {
                    errorMessages.add(errorMessage);
                }
            }
        }

        if (errorMessages.size() > 0) {
            // A single distinct error is shown as is; several are joined under one general
            // message.
            if (errorMessages.size() == 1) {
                String errorMessage = errorMessages.iterator().next();

                throw new FileToTableImporterUserException(errorMessage);
            } else {
                String message = "The contents of the file cannot be imported as metadata: " + StringTools.enumerateExamples(errorMessages);

                throw new FileToTableImporterUserException(message);
            }
        }

        String tableName = NgsImportHelper.getObjectName(file);
        MetadataBridge bridge = MetadataBridge.instance();
        MetadataTableObject table = bridge.createTableObject(tableName);

        // The table is registered here so that, if any step below throws, disposeAll in the
        // finally block discards the partly built table.
        TemporaryObjectManager tom = new TemporaryObjectManager();

        tom.registerClcObject(table);

        try {
            // Column creation, row insertion and the history entry all run inside this block. If
            // an exception occurs, the block is never ended, but the table is disposed anyway.
            table.startNoUndoBlock();

            List<MetadataColumn<?>> metadataColumns = addColumns(table, columns);
            List<MetadataRow> metadataRows = createRows(columns, metadataColumns, rows);

            bridge.addRows(table, metadataRows);

            HistoryEntry history = createHistory(file, settings, applicationContext);

            table.addHistory(history);

            table.endNoUndoBlock();

            // Deregistered only after everything succeeded, which takes the returned table out of
            // the manager's care before disposeAll runs.
            tom.deregisterClcObject(table);

            return table;
        } finally {
            tom.disposeAll();
        }
    }

    /**
     * Returns metadata columns in the same order as the input columns. createRows relies on this,
     * matching them by index.
     */
    private static List<MetadataColumn<?>> addColumns(MetadataTableObject table,
                                                      List<? extends ImportableTableColumn> columns) {
        MetadataBridge bridge = MetadataBridge.instance();
        List<MetadataColumn<?>> metadataColumns = new ArrayList<MetadataColumn<?>>(columns.size());

        for (int columnIndex = 0; columnIndex < columns.size(); columnIndex++) {
            ImportableTableColumn column = columns.get(columnIndex);
            String name = column.getName();
            MetadataColumnType<?> columnType = column.getColumnType();
            MetadataColumn<?> metadataColumn;

            if (column.isKeyColumn()) {
                // The key column always gets the id for position 1 and the KEY constraint,
                // whatever its position in the file.
                String keyId = MetadataTableObjectImpl.getColumnId(1);

                metadataColumn = MetadataColumn.newConstrainedInstance(keyId, name, null, columnType, MetadataColumnConstraint.KEY);

                bridge.addColumns(table, Collections.singletonList(metadataColumn));
            } else {
                // Other columns pass their intended position, the count added so far, and may
                // receive an adjusted name so names in the table stay distinct. Exactly one column
                // must come back.
                List<? extends MetadataColumn<?>> addedColumns = bridge.addUniquelyNamedColumns(table, metadataColumns.size(), Collections.singletonList(name), columnType);

                if (addedColumns.size() != 1) {
                    throw new IllegalStateException("Expected to have added exactly one column for " + name + ", got " + addedColumns.size());
                }

                metadataColumn = addedColumns.get(0);
            }

            metadataColumns.add(metadataColumn);
        }

        return metadataColumns;
    }

    private static List<MetadataRow> createRows(List<? extends ImportableTableColumn> columns,
                                                List<MetadataColumn<?>> metadataColumns,
                                                List<? extends ImportableTableRow> rows) {
        List<MetadataRow> metadataRows = new ArrayList<MetadataRow>(rows.size());

        for (ImportableTableRow row : rows) {
            MetadataRow.Builder rowBuilder = MetadataRow.build();

            for (int columnIndex = 0; columnIndex < columns.size(); columnIndex++) {
                ImportableTableColumn column = columns.get(columnIndex);
                Object parsedValue = row.getValue(column);

                // A null value leaves that cell unset in the row instead of storing a null.
                if (parsedValue != null) {
                    MetadataColumn<?> metadataColumn = metadataColumns.get(columnIndex);
                    MetadataColumnType<?> columnType = metadataColumn.type();
                    // The value is coerced to the type of the metadata column actually created, so
                    // the parsed value fits the table's column type.
                    Object coercedValue = columnType.coerce(parsedValue);

                    rowBuilder.put(metadataColumn, coercedValue);
                }
            }

            MetadataRow metadataRow = rowBuilder.done();

            metadataRows.add(metadataRow);
        }

        return metadataRows;
    }

    private static HistoryEntry createHistory(File file,
                                              TabularFileMetadataSettings settings,
                                              ApplicationContext applicationContext) {
        // Records the absolute file path and both date patterns, so the entry shows which file and
        // formats were used.
        HistoryEntry historyEntry = new HistoryEntry(NAME, applicationContext);

        historyEntry.addParameterEntry(FILE_HISTORY_PARAMETER, file.getAbsolutePath());
        historyEntry.addParameterEntry(DATE_PATTERN_HISTORY_PARAMETER, settings.getDateFormat());
        historyEntry.addParameterEntry(DATE_TIME_PATTERN_HISTORY_PARAMETER, settings.getDateTimeFormat());

        return historyEntry;
    }
}
