/*
 * Builds one workflow-result metadata table with one row per distinct set of column values, and
 * links each result object to its row. A caller gets a per-object builder from forObject, sets
 * values and calls its finish. That wraps the values in a MetadataCombination and reuses the row
 * already mapped to that combination. Otherwise it creates the table (on first use), any missing
 * columns and the row, and then associates the object with the row under the "Result data" role.
 * modifyRow later overwrites values of a row through the identifier handed to onNewRowAdded.
 * Columns are laid out as FIRST_COLUMNS, then other columns in arrival order, then LAST_COLUMNS.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.workflow.PredefinedWorkflowResultMetadataColumns;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilderException;
import com.zalvevio.api.clc.base.workflow.persistence.DefaultWorkflowPersistenceInvoker;
import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRole;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WorkflowResultMetadataBuilderImpl implements WorkflowResultMetadataBuilder {

    /* Constants */

    public static final List<String> FIRST_COLUMNS;
    static {
        // Column names placed before every other column, in this order.
        FIRST_COLUMNS = Collections.singletonList("Batch identifier");
    }

    public static final List<String> LAST_COLUMNS;
    static {
        // Column names placed after every other column, in list order. The predefined
        // associated-object columns follow "Produced by" and "From output".
        List<String> lastColumns = new ArrayList<String>();
        lastColumns.add("Produced by");
        lastColumns.add("From output");
        lastColumns.addAll(PredefinedWorkflowResultMetadataColumns.getAllAssociatedObjectsColumns());
        LAST_COLUMNS = Collections.unmodifiableList(lastColumns);
    }

    /* Parameters */

    private final Callback callback;
    /**
     * Default table name; setMetadataTableName may change it only before the table object exists.
     */
    private String metadataTableName = "Workflow Result Metadata";

    /* Fields */

    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * The read lock serves only the fast path of getOrCreateRowReference. Every row, column and
     * table change happens under the write lock.
     */
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    private final MetadataBridge metadataBridge = MetadataBridge.instance();
    /**
     * Maps each combination already written to its row, so objects finished with the same values
     * share one row.
     */
    private final Map<MetadataCombination, MetadataRowReference> combinationToRow = new HashMap<MetadataCombination, MetadataRowReference>();
    /**
     * Holds the columns created by this builder, keyed by the requested name, so each name asks
     * the table for a column only once.
     */
    private final Map<String, MetadataColumn<String>> columnNameToColumn = new HashMap<String, MetadataColumn<String>>();
    /**
     * These three lists record which names of each group have been added. Their sizes give the
     * offsets used by issueInsertionIndex.
     */
    private final Collection<String> addedFirstColumns = new ArrayList<String>();
    private final Collection<String> addedOtherColumns = new ArrayList<String>();
    private final Collection<String> addedLastColumns = new ArrayList<String>();
    /**
     * Rows added by this builder, in order. createRowReference takes a row's index here as its
     * index in the table model.
     */
    private final List<MetadataRow> rows = new ArrayList<MetadataRow>();
    private MetadataTableObject metadataTableObject;

    private WorkflowPersistenceInvoker persistenceInvoker = DefaultWorkflowPersistenceInvoker.DEFAULT_INSTANCE;

    /**
     * Set when a row is added, and finish saves only when it is set. modifyRow saves on its own
     * and does not touch this flag.
     */
    private boolean dirtyTable = false;

    /* Setup */

    public WorkflowResultMetadataBuilderImpl(Callback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void setPersistenceInvoker(WorkflowPersistenceInvoker persistenceInvoker) {
        this.persistenceInvoker = persistenceInvoker;
    }

    @Override
    public void setMetadataTableName(String metadataTableName) {
        if(metadataTableObject != null) {
            // The table already exists under the old name.
            throw new IllegalStateException("The name must be set from the onset");
        }
        this.metadataTableName = metadataTableName;
    }

    /* Builder */

    @Override
    public MetadataForObjectBuilderImpl forObject(ClcObject object) {
        // Each call returns a fresh builder with its own value map. Nothing is written to the
        // table until that builder's finish.
        return new MetadataForObjectBuilderImpl(object);
    }

    @Override
    public MetadataRowModifier modifyRow(ResultRowIdentifier rowIdentifier) {
        // Only identifiers made by this class, the ones passed to onNewRowAdded, are accepted; any
        // other implementation fails the cast with ClassCastException.
        MetadataRowReference rowReference = ((RowReferenceAsResultRowIdentifier)rowIdentifier).getRowReference();
        return new MetadataRowModifier(rowReference);
    }

    @Override
    public void finish() {
        // Skipped when no row was ever added, so then no table is saved or reported to the
        // callback.
        if(metadataTableObject != null && dirtyTable) {
            saveTable(metadataTableObject);
            callback.finishedMetadataTable(metadataTableObject);
        }
    }

    /* Internals - row creation */

    private MetadataRowReference getOrCreateRowReference(MetadataCombination combination, MetadataValueBuilderCallback valueBuilderCallback) {
        // Attempt 1: Does the row exist already, and if so - reuse it
        readLock.lock();
        try {
            // The fast path under the shared read lock lets several threads finish objects with
            // known combinations at the same time.
            MetadataRowReference existing = combinationToRow.get(combination);
            if(existing != null) {
                return existing;
            }
        } finally {
            readLock.unlock();
        }
        // Attempt 2: Create the row, unless someone else did it and swapped us out
        writeLock.lock();
        try {
            // Re-checks under the write lock, because another thread may have created the row
            // between releasing the read lock and taking the write lock. Without this check the
            // same combination could get two rows.
            MetadataRowReference existing = combinationToRow.get(combination);
            if(existing != null) {
                return existing;
            }
            MetadataRowReference newRowReference = createRowReference(combination);
            combinationToRow.put(combination, newRowReference);
            // Signal the new row
            RowReferenceAsResultRowIdentifier resultRowIdentifier = new RowReferenceAsResultRowIdentifier(newRowReference);
            // The callback runs while the write lock is held, and only for the call that created
            // the row, so once per combination.
            valueBuilderCallback.onNewRowAdded(resultRowIdentifier);
            return newRowReference;
        } finally {
            writeLock.unlock();
        }
    }

    private void modifyRow(MetadataRowReference rowReference, MetadataCombination combination) throws WorkflowResultMetadataBuilderException {
        // Rows only exist after createRowReference has made the table, so a null table means the
        // reference cannot belong to this builder's rows.
        if(metadataTableObject == null) {
            throw new WorkflowResultMetadataBuilderException("Did not expect modifying rows before the table is created");
        }
        /* Modify the row */
        writeLock.lock();
        try {
            /* Undo session */
            metadataTableObject.startNoUndoBlock();
            /* Create any missing columns */
            List<String> columnNames;
            {
                columnNames = new ArrayList<String>(combination.getColumnNames());
                getOrCreateColumns(metadataTableObject, columnNames);
            }
            metadataTableObject.endNoUndoBlock();
            /* Iterate through the row entries */
            boolean anyChanges = false;
            // Rebuilds the whole row. For each table column, a value from the combination replaces
            // the old string, and a column the combination has no value for keeps its old string.
            // For example, old {A:"1", B:"2"} with combination {B:"3"} gives {A:"1", B:"3"}.
            // anyChanges turns true whenever a value is given, even one equal to the old string.
            long rowId = rowReference.rowId();
            MetadataRow.Builder rowBuilder = MetadataRow.build();
            MetadataRow newRow;
            {
                MetadataRow oldRow = metadataBridge.row(metadataTableObject, rowId);
                List<MetadataColumn<?>> columns2 = metadataBridge.columnsOf(metadataTableObject);
                for (MetadataColumn<?> column : columns2) {
                    String oldValue = oldRow.stringAt(column);
                    MetadataValue modifyToValue = combination.getValue(column.name());
                    String newValue;
                    if(modifyToValue != null) {
                        newValue = modifyToValue.getStringValue();
                        anyChanges = true;
                    } else {
                        newValue = oldValue;
                    }
                    rowBuilder.put(column, newValue);
                }
            }
            /* Modify the row */
            if(anyChanges) {
                metadataTableObject.startNoUndoBlock();
                {
                    newRow = rowBuilder.done();
                    metadataBridge.updateRow(metadataTableObject, rowId, newRow);
                }
                metadataTableObject.endNoUndoBlock();
                saveTable(metadataTableObject);
            }
        } finally {
            writeLock.unlock();
        }
    }

    private MetadataRowReference createRowReference(MetadataCombination combination) throws WorkflowResultMetadataBuilderException {
        // The first row created also creates the table and saves it through the callback.
        MetadataTableObject tableObject = getOrCreateTableObject();
        tableObject.startNoUndoBlock();
        /* Create any missing columns */
        List<String> columnNames;
        List<MetadataColumn<String>> columns;
        {
           columnNames = new ArrayList<String>(combination.getColumnNames());
           columns = getOrCreateColumns(tableObject, columnNames);
        }
        /* Create the row */
        MetadataRow.Builder rowBuilder = MetadataRow.build();
        // The columns list is parallel to columnNames, because getOrCreateColumns returns exactly
        // one column per name in the same order.
        for (int j = 0; j < columnNames.size(); j++) {
            String columnName = columnNames.get(j);
            MetadataColumn<String> column = columns.get(j);
            MetadataValue columnValue = combination.getValue(columnName);
            // Each value in the combination must be non-null here, since getStringValue is called
            // on it directly.
            rowBuilder.put(column, columnValue.getStringValue());
        }
        MetadataRow row = rowBuilder.done();
        // Add the row
        List<MetadataRow> newRows = Collections.singletonList(row);
        metadataBridge.addRows(tableObject, newRows);
        rows.add(row);
        tableObject.endNoUndoBlock();
        dirtyTable = true;
        // Create reference for it
        MetadataTableModel tableModel = metadataBridge.asTableModel(tableObject);
        MetadataTableReference tableReference = metadataBridge.tableReferenceFrom(tableObject);
        // The row's position in rows is converted to the table's row id, which is what the row
        // reference stores.
        int rowIndex = rows.indexOf(row);
        long rowId = tableModel.toRowId(rowIndex);
        MetadataRowReference rowReference = MetadataRowReference.newInstance(tableReference, rowId);
        return rowReference;
    }

    private MetadataTableObject getOrCreateTableObject() throws WorkflowResultMetadataBuilderException {
        if(metadataTableObject != null) {
            return metadataTableObject;
        }
        /* Create new table */
        MetadataBridge metadataBridge = MetadataBridge.instance();
        MetadataTableObject newTableObject = metadataBridge.createTableObject(metadataTableName);
        try {
            // The table is saved through the callback before it is kept. If saving fails, the
            // field stays null, so the next row creation starts again with a new table object.
            callback.saveNewMetadataTable(newTableObject);
        } catch (Exception e) {
            throw new WorkflowResultMetadataBuilderException("Failed to save new metadata table", e);
        }
        metadataTableObject = newTableObject;
        return metadataTableObject;
    }

    private List<MetadataColumn<String>> getOrCreateColumns(MetadataTableObject tableObject, List<String> columnNames) {
        // Gets one column per name, in the same order as the names.
        List<MetadataColumn<String>> columns = new ArrayList<MetadataColumn<String>>(columnNames.size());
        for (String columnName : columnNames) {
            {
                MetadataColumn<String> existing = columnNameToColumn.get(columnName);
                if(existing != null) {
                    columns.add(existing);
                    continue;
                }
            }
            {
                List<String> newNames = Collections.singletonList(columnName);
                // issueInsertionIndex also records the name in its group, so it must run only once
                // per new column; the map check above ensures that.
                int insertionPoint = issueInsertionIndex(columnName);
                List<MetadataColumn<String>> newColumns = metadataBridge.addUniquelyNamedColumns(tableObject, insertionPoint, newNames);
                if(newColumns.size() != 1) {
                    throw new WorkflowResultMetadataBuilderException("Expected to add exactly one column, got " + newColumns.size());
                }
                MetadataColumn<String> newColumn = newColumns.get(0);
                columns.add(newColumn);
                columnNameToColumn.put(columnName, newColumn);
            }
        }
        return columns;
    }

    /**
     * Works out where a new column goes. A first-group name is ranked among the first-group names
     * already added. A last-group name comes after all first and other columns, ranked among the
     * last-group names. Any other name is placed after the first and other columns, which puts it
     * before the last group. For example, with Batch identifier, x and Produced by added, a new
     * column y goes to 1 + 1 = 2, ahead of Produced by.
     */
    private int issueInsertionIndex(String columnName) {
        // First columns
        if(FIRST_COLUMNS.contains(columnName)) {
            int insertionIndex = getInsertionIndexRelativeToExisting(columnName, addedFirstColumns, FIRST_COLUMNS);
            addedFirstColumns.add(columnName);
            return insertionIndex;
        }
        // Last columns
        if(LAST_COLUMNS.contains(columnName)) {
            int insertionIndexAmongLast = getInsertionIndexRelativeToExisting(columnName, addedLastColumns, LAST_COLUMNS);
            addedLastColumns.add(columnName);
            int insertionIndex = addedFirstColumns.size() + addedOtherColumns.size() + insertionIndexAmongLast;
            return insertionIndex;
        }
        // Other columns are simply appended
        {
            int insertionIndex = addedFirstColumns.size() + addedOtherColumns.size();
            addedOtherColumns.add(columnName);
            return insertionIndex;
        }
    }

    /**
     * Counts the existing names that rank earlier in absoluteOrder. For example, with order
     * [Produced by, From output, ...] and only From output added, Produced by gets 0 and goes
     * before it.
     */
    private static int getInsertionIndexRelativeToExisting(String columnName, Collection<String> existingColumnNames, List<String> absoluteOrder) {
        int insertionIndex = 0;
        int indexOfThis = absoluteOrder.indexOf(columnName);
        for (String existingColumn : existingColumnNames) {
            int indexOfThat = absoluteOrder.indexOf(existingColumn);
            if(indexOfThat < indexOfThis) {
                insertionIndex++;
            }
        }
        return insertionIndex;
    }

    private void saveTable(MetadataTableObject tableObject) throws WorkflowResultMetadataBuilderException {
        try {
            // Saving goes through the persistence invoker, which setPersistenceInvoker can
            // replace. A PersistenceException is rethrown as
            // WorkflowResultMetadataBuilderException.
            persistenceInvoker.withPersistenceDo(() -> tableObject.save());
        } catch (PersistenceException e) {
            throw new WorkflowResultMetadataBuilderException("Failed to save metadata table", e);
        }
    }

    /* Nested types */

    private class MetadataForObjectBuilderImpl implements MetadataForObjectBuilder {
        private final ClcObject object;
        private final Map<String, MetadataValue> columnNameToValue = new LinkedHashMap<String, MetadataValue>();
        /**
         * The default callback ignores new rows, so calling setCallback is optional.
         */
        private MetadataValueBuilderCallback valueBuilderCallback = NullMetadataValueBuilderCallback.NULL_INSTANCE;

        public MetadataForObjectBuilderImpl(ClcObject object) {
            this.object = object;
        }

        @Override
        public MetadataForObjectBuilder setMetadataValue(String columnName, MetadataValue columnValue) {
            // A later value for the same column replaces the earlier one.
            columnNameToValue.put(columnName, columnValue);
            return this;
        }

        @Override
        public MetadataForObjectBuilder setCallback(MetadataValueBuilderCallback callback) {
            this.valueBuilderCallback = callback;
            return this;
        }

        @Override
        public void finish() throws WorkflowResultMetadataBuilderException {
            MetadataCombination combination = new MetadataCombination(columnNameToValue);
            MetadataRowReference rowReference = getOrCreateRowReference(combination, valueBuilderCallback);
            // The row is linked with the role named "Result data". The association is then stored
            // on the object inside its own no-undo block.
            MetadataRole metadataRole = MetadataRole.valueOf("Result data");
            MetadataAssociation association = MetadataAssociation.newInstance(rowReference, metadataRole);
            object.startNoUndoBlock();
            metadataBridge.associate(object, association);
            object.endNoUndoBlock();
        }
    }

    /**
     * Collects replacement values and applies them all at once in finish, through the outer
     * modifyRow.
     */
    private class MetadataRowModifier implements MetadataColumnValuesBuilder {
        private final MetadataRowReference rowReference;
        private final Map<String, MetadataValue> columnNameToValue = new LinkedHashMap<String, MetadataValue>();

        public MetadataRowModifier(MetadataRowReference rowReference) {
            this.rowReference = rowReference;
        }

        @Override
        public MetadataColumnValuesBuilder setMetadataValue(String columnName, MetadataValue columnValue) {
            columnNameToValue.put(columnName, columnValue);
            return this;
        }

        @Override
        public void finish() throws WorkflowResultMetadataBuilderException {
            MetadataCombination combination = new MetadataCombination(columnNameToValue);
            // Throws if the table has not been created yet.
            modifyRow(rowReference, combination);
        }
    }

    /**
     * Wraps a row reference so callers get an opaque identifier that they can hand back to
     * modifyRow.
     */
    private static class RowReferenceAsResultRowIdentifier implements ResultRowIdentifier {
        private final MetadataRowReference rowReference;

        public RowReferenceAsResultRowIdentifier(MetadataRowReference rowReference) {
            this.rowReference = rowReference;
        }

        public MetadataRowReference getRowReference() {
            return rowReference;
        }
    }

    private static class NullMetadataValueBuilderCallback implements MetadataValueBuilderCallback {
        /**
         * A single shared instance is enough, since the callback holds no state.
         */
        public static final MetadataValueBuilderCallback NULL_INSTANCE = new NullMetadataValueBuilderCallback();

        @Override
        public void onNewRowAdded(ResultRowIdentifier rowIdentifier) {
            // Do nothing
        }
    }
}
