/*
 * Merges the rows of several per-sub-workflow metadata tables into one combined metadata table,
 * then points each result object at its row in the new table. The expected call order is: add
 * source tables, optionally record cross-workflow output moves, set the original workflow and
 * enable eviction, then call processResults, buildTable, addAssociations and finally
 * deleteSubResultMetadataTables. processResults reads every row, rewrites cross-workflow output
 * columns and gathers column/value pairs per object into entries, and a later row naming an object
 * replaces that object's earlier pairs. buildTable turns entries into ordered columns and one row
 * per distinct combination, storing metadataPerObject, combinationToRow and rows. addAssociations
 * reads those fields to link and save each object.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.identifiers.ClcPersistenceEntry;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.metadata.OriginalOutputFinder;
import com.zalvevio.api.clc.base.workflow.metadata.ResultMetadataUtils;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataCombiner;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataCombinerException;
import com.zalvevio.api.clc.base.workflow.persistence.DefaultWorkflowPersistenceInvoker;
import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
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
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Implementation of {@link WorkflowResultMetadataCombiner}.
 */
public class WorkflowResultMetadataCombinerImpl implements WorkflowResultMetadataCombiner {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowResultMetadataCombinerImpl.class);

    /**
     * The prefix and suffix wrap a sub-workflow name, e.g. "Align" gives "Partial Workflow Result
     * Metadata-Align-sfx". processSubResultMetadataTable recovers the name with substringBetween,
     * which stops at the first "-sfx" after the prefix, so a workflow name containing "-sfx" comes
     * back cut short.
     */
    private static final String TABLE_NAME_PREFIX = "Partial Workflow Result Metadata-";
    private static final String TABLE_NAME_SUFFIX = "-sfx";

    private final MetadataBridge metadataBridge = MetadataBridge.instance();

    /** The original workflow, used to find the real source of cross-workflow outputs. */
    private Workflow originalWorkflow;

    /**
     * For each workflow (by name), for each cross-element (by name), for that source output
     * retain the original source output
     */
    private final Map<String, Map<String, WorkflowElement>> workflowNameToCrossToRealOutput = new HashMap<>();

    /**
     * How to invoke access to persistent data.
     */
    private WorkflowPersistenceInvoker persistenceInvoker = DefaultWorkflowPersistenceInvoker.DEFAULT_INSTANCE;

    /**
     * Source tables to be combined.
     */
    private Collection<MetadataTableObject> sourceMetadataTables = new ArrayList<>();

    /**
     * Tables which should not be deleted.
     */
    private final Collection<MetadataTableObject> preserveSourceMetadataTables = new HashSet<>();

    /**
     * Name of generated metadata table
     */
    private String metadataTableName = "Workflow Result Metadata";

    /**
     * How to report progress.
     */
    private Activity activity = NullActivity.INSTANCE;

    /**
     * For each ClcObject, all metadata entries for the object as collected
     * from all the metadata tables.
     */
    private MapOfLists<ObjectEntry, MetadataTableEntry> entries;

    /**
     * The built table object
     */
    private MetadataTableObject tableObject;

    /**
     * The column names of {@link #tableObject} in the right order
     */
    private List<String> columnNames;

    /**
     * For each object, its combined value per column, keyed in columnNames order. prepareFinish
     * builds it inside buildTable, and addAssociations reads it back.
     */
    private Map<ObjectEntry, MetadataCombination> metadataPerObject;

    /**
     * For each metadata combination, the actual row being added
     */
    private Map<MetadataCombination, MetadataRow> combinationToRow;

    /**
     * The actual rows which were added
     */
    private List<MetadataRow> rows;

    /**
     * Only produces a warning on a repeated call. The entries check in processResults is what
     * rejects a repeat. If an earlier run threw before entries was assigned, a new run goes ahead
     * after the warning.
     */
    private boolean startedProcessResults = false;

    /**
     * When non-null, objects are keyed by URL through EvictableObjectEntry, not by the object
     * itself. It is set only by enableEvictObjects.
     */
    private ApplicationContext applicationContext;

    /**
     * Tables are processed in the order added. For an object found in several tables, the row from
     * the last table added wins. Adding the same table twice processes it twice.
     */
    @Override
    public void addSourceMetadataTable(final MetadataTableObject metadataTableObject) {
        sourceMetadataTables.add(metadataTableObject);
    }

    /**
     * The table is still combined like any other source, but deleteSubResultMetadataTables skips
     * it.
     */
    @Override
    public void addAndKeepSourceMetadataTable(final MetadataTableObject metadataTableObject) {
        addSourceMetadataTable(metadataTableObject);
        preserveSourceMetadataTables.add(metadataTableObject);
    }

    /**
     * Delegates to the static name builder, so processSubResultMetadataTable can later recover the
     * workflow name from the table name.
     */
    @Override
    public String getMetadataTableNameForSubWorkflow(final Workflow simpleWorkflow) {
        return getSubWorkflowMetadataTableName(simpleWorkflow);
    }

    /**
     * Checks only the prefix, so "Partial Workflow Result Metadata-X" counts as a sub-workflow
     * name even without "-sfx".
     */
    @Override
    public boolean isMetadataTableNameForAnySubWorkflow(final String metadataTableName) {
        return metadataTableName.startsWith(TABLE_NAME_PREFIX);
    }

    /**
     * The invoker wraps row-to-object lookups, folder traversal, object saves and table removal.
     * Set it before processResults so lookups use it too.
     */
    @Override
    public void setPersistenceInvoker(final WorkflowPersistenceInvoker persistenceInvoker) {
        this.persistenceInvoker = persistenceInvoker;
    }

    /**
     * Must come before processResults. entries are keyed by whichever ObjectEntry kind
     * getObjectEntry picks, and a GivenObjectEntry never equals an EvictableObjectEntry, so
     * switching kinds midway would split an object into two keys.
     */
    @Override
    public void enableEvictObjects(final ApplicationContext applicationContext) {
        if (entries != null) {
            throw new WorkflowResultMetadataCombinerException("Evicting objects can only be enabled initially");
        }
        this.applicationContext = applicationContext;
    }

    /**
     * Keyed first by workflow name and then by cross-output element name. A second call for the
     * same pair replaces the first. processResults reads this map, so record moves before calling
     * it.
     */
    @Override
    public void recordMoveToRealOutput(final Workflow simpleWorkflow,
                                       final String crossOutputElementName,
                                       final WorkflowElement originalOutputElement) {
        final String workflowName = simpleWorkflow.getName();
        Map<String, WorkflowElement> crossToRealOutput = workflowNameToCrossToRealOutput.get(workflowName);
        if (crossToRealOutput == null) {
            crossToRealOutput = new HashMap<>();
            workflowNameToCrossToRealOutput.put(workflowName, crossToRealOutput);
        }
        crossToRealOutput.put(crossOutputElementName, originalOutputElement);
    }

    /**
     * If this is never set, cross-workflow rows get a placeholder text in their "Produced by"
     * column in place of a real source name.
     */
    @Override
    public void setOriginalWorkflow(Workflow originalWorkflow) {
        this.originalWorkflow = originalWorkflow;
    }

    /**
     * Each source table gets an equal share of progress, e.g. with 4 tables each child activity
     * covers 0.25. With no source tables the loop never divides, and entries becomes an empty map.
     */
    @Override
    public void processResults() throws WorkflowResultMetadataCombinerException {
        if (startedProcessResults) {
            LOGGER.warn("Already started processResults once");
        }
        startedProcessResults = true;
        if (entries != null) {
            throw new WorkflowResultMetadataCombinerException("Result have already been processed");
        }

        // The LinkedHashMap keeps objects in insertion order. That order later decides column
        // order in getColumnNames and row order in buildTable.
        final MapOfLists<ObjectEntry, MetadataTableEntry> result =
                MapOfLists.createWrapping(new LinkedHashMap<>());

        for (MetadataTableObject metadataTableObject : sourceMetadataTables) {
            final Activity metadataTableActivity = activity.getChildActivity(1.0 / sourceMetadataTables.size());
            metadataTableActivity.setCurrentActivity("Traversing " + metadataTableObject.getName());
            processSubResultMetadataTable(metadataTableObject, result, metadataTableActivity);
            metadataTableActivity.setProgress(1.0);
        }

        // entries is assigned only after every table is processed. An exception thrown midway
        // leaves it null, so later steps still reject the state.
        entries = result;
    }

    /**
     * Returns false both before processResults, with a warning, and when every object's entry list
     * is empty. It returns true as soon as one object has at least one pair.
     */
    @Override
    public boolean isNotEmpty() {
        if (entries == null) {
            LOGGER.warn("Entries have not been built");
            return false;
        }
        for (Map.Entry<ObjectEntry, List<MetadataTableEntry>> entry : entries) {
            if (!entry.getValue().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * May run once, and only after processResults, because prepareFinish calls checkEntries.
     * Objects with identical values across all columns share one row. A column whose value is null
     * in a combination is left unset in that row.
     */
    @Override
    public MetadataTableObject buildTable() throws WorkflowResultMetadataCombinerException {
        if (tableObject != null) {
            throw new WorkflowResultMetadataCombinerException("The table has already been built");
        }

        prepareFinish();
        tableObject = metadataBridge.createTableObject(metadataTableName);

        // The code relies on the returned columns being index-aligned with columnNames, since the
        // loop below picks columns.get(j) for columnNames.get(j).
        final List<MetadataColumn<String>> columns = metadataBridge.addUniquelyNamedColumns(tableObject, 0, columnNames);

        // Pick out the distinct combinations of metadata (NB: equality by hashmap)
        final Set<MetadataCombination> distinctCombinations = new LinkedHashSet<>(metadataPerObject.values());

        // Add them as a row each
        combinationToRow = new LinkedHashMap<>();
        // The LinkedHashSet above keeps first-seen order, so each row appears where the first
        // object with that combination appeared.
        for (MetadataCombination combination: distinctCombinations) {
            final MetadataRow.Builder builder  = MetadataRow.build();

            for (int j = 0; j < columnNames.size(); j++) {
                final String columnName = columnNames.get(j);
                final MetadataValue columnValue = combination.getValue(columnName);
                if (columnValue != null) {
                    final MetadataColumn<String> column = columns.get(j);
                    builder.put(column, columnValue.getStringValue());
                }
            }

            final MetadataRow row = builder.done();
            combinationToRow.put(combination, row);
        }

        // The rows list fixes each row's index. addAssociations turns that index into a row id
        // through the table model, so its order must match the order passed to addRows.
        rows = new ArrayList<>(combinationToRow.values());
        metadataBridge.addRows(tableObject, rows);

        return tableObject;
    }

    /**
     * Requires buildTable, which also requires processResults. For each object it finds the
     * object's row, converts the row's list index into a row id and associates the object with the
     * "Result data" role. Save failures are gathered, so one failure does not stop the others, and
     * all are reported together in one exception at the end.
     */
    @Override
    public void addAssociations() throws WorkflowResultMetadataCombinerException {
        if (tableObject == null) {
            throw new WorkflowResultMetadataCombinerException("The table has not been built");
        }
        if (entries == null) {
            throw new WorkflowResultMetadataCombinerException("Entries have not been set - call processResults first");
        }

        final MetadataTableReference tableReference = metadataBridge.tableReferenceFrom(tableObject);
        final MetadataTableModel tableModel = metadataBridge.asTableModel(tableObject);
        Collection<String> savesFailedFor = new ArrayList<>();

        for (final Map.Entry<ObjectEntry, MetadataCombination> objectAndCombination: metadataPerObject.entrySet()) {
            final ObjectEntry objectEntry = objectAndCombination.getKey();
            // For an EvictableObjectEntry this resolves the URL again, and a failed lookup throws
            // an unchecked exception that ends the loop.
            final ClcObject object = objectEntry.getObject();
            final MetadataCombination combination = objectAndCombination.getValue();
            final MetadataRow row = combinationToRow.get(combination);

            // indexOf scans the whole list, so the cost grows with the number of objects times the
            // number of rows.
            final int rowIndex = rows.indexOf(row);
            final long rowId = tableModel.toRowId(rowIndex);
            final MetadataRowReference rowReference = MetadataRowReference.newInstance(tableReference, rowId);
            final MetadataRole metadataRole = MetadataRole.valueOf("Result data");
            final MetadataAssociation association =
                    MetadataAssociation.newInstance(rowReference, metadataRole);

            // The association is set inside a no-undo block, so the edit is kept out of the
            // object's undo history.
            object.startNoUndoBlock();
            metadataBridge.associate(object, association);
            object.endNoUndoBlock();

            // Only objects inside a container are saved. Objects without a parent get the
            // association in memory only.
            final PersistenceContainer parent = object.getParent();
            if (parent != null) {
                // Raising usage before the save and lowering it in finally keeps the counter
                // balanced even when the save throws.
                object.increaseUsage();
                try {
                    persistenceInvoker.withPersistenceDo(() -> object.save());
                } catch (final PersistenceException e) {
                    final String objectName = object.getName();
                    savesFailedFor.add(objectName);
                    LOGGER.warn("Saved failed for " + objectName, e);
                } finally {
                    object.decreaseUsage();
                }
            }
        }

        // Thrown only after every object was tried, e.g. "Saving metadata failed for A, B".
        if (savesFailedFor.size() > 0) {
            final String msg = "Saving metadata failed for "
                    + StringUtils.join(savesFailedFor, ", ");
            throw new WorkflowResultMetadataCombinerException(msg);
        }
    }

    /**
     * Removes each source table not marked to keep from its parent. A failed removal is only
     * logged, and a table without a parent is skipped by remove. sourceMetadataTables itself is
     * left unchanged.
     */
    @Override
    public void deleteSubResultMetadataTables() throws WorkflowResultMetadataCombinerException {
        for (MetadataTableObject tableObject: sourceMetadataTables) {
            if (preserveSourceMetadataTables.contains(tableObject)) {
                continue;
            }
            try {
                persistenceInvoker.withPersistenceDo(() -> remove(tableObject));
            } catch (final PersistenceException e) {
                LOGGER.warn("Failed to remove " + tableObject.getName(), e);
            }
        }
    }

    /**
     * For each row, the values are copied as strings and cross-workflow outputs are rewritten or
     * the row is dropped. The row's associated objects are then found, their earlier pairs
     * discarded, and the row's non-null pairs added for each of them. A PersistenceException on a
     * row is logged, and only that row is skipped.
     */
    private void processSubResultMetadataTable(
            final MetadataTableObject metadataTableObject,
            final MapOfLists<ObjectEntry, MetadataTableEntry> result,
            final Activity metadataTableActivity) {

        final MetadataTableReference tableReference = metadataBridge.tableReferenceFrom(metadataTableObject);
        final MetadataTableModel tableModel = metadataBridge.asTableModel(metadataTableObject);
        final int rowCount = tableModel.getRowCount();
        final List<String> columnNames = tableModel.getColumnNames();
        final PersistenceModel pm = metadataTableObject.getPersistenceModel();
        final String tableName = metadataTableObject.getName();

        for (int i = 0; i < rowCount; i++) {
            try {
                // Copy the values of the original row
                final List<MetadataValue> columnValues = new ArrayList<>(columnNames.size());
                for (int j = 0; j < columnNames.size(); j++) {
                    final Object value = tableModel.getValueAt(i, j);
                    final MetadataValue columnValue = value == null ?
                            null : MetadataValue.stringValue(value.toString());
                    columnValues.add(columnValue);
                }

                // Check for cross-workflows:
                final int outputSourceColumnIndex = columnNames.indexOf("Produced by");
                final int outputNameColumnIndex = columnNames.indexOf("From output");
                // Cross-workflow handling applies only when the table has both a "Produced by" and
                // a "From output" column. Other tables keep every row.
                if (outputSourceColumnIndex >= 0 && outputNameColumnIndex >= 0) {
                    final MetadataValue outputNameValue = columnValues.get(outputNameColumnIndex);
                    final String outputName = outputNameValue.getStringValue();
                    boolean skipRow;
                    // StringUtils.startsWith returns false for a null name, so such a row is kept
                    // unchanged.
                    if (StringUtils.startsWith(outputName, "cross-workflow")) {
                        skipRow = true;
                        // For "Partial Workflow Result Metadata-Align-sfx" this gives "Align". For
                        // a table not named that way it gives null, the HashMap lookup finds
                        // nothing, and the row stays skipped.
                        final String workflowName = StringUtils.substringBetween(
                                tableName, TABLE_NAME_PREFIX, TABLE_NAME_SUFFIX);
                        final Map<String, WorkflowElement> crossToRealOutput =
                                workflowNameToCrossToRealOutput.get(workflowName);
                        // A cross-workflow row is kept only if recordMoveToRealOutput stored a
                        // real output for this workflow and output name. In that case both columns
                        // are rewritten to describe the real output. Otherwise the row is dropped.
                        if (crossToRealOutput != null) {
                            final WorkflowElement realOutput = crossToRealOutput.get(outputName);
                            if (realOutput != null) {
                                // Figure out the real source name
                                final String realSourceName;
                                if (originalWorkflow != null) {
                                    realSourceName = OriginalOutputFinder
                                                    .tryFindNameOfElementOriginallyConnectedTo(realOutput, originalWorkflow);
                                } else {
                                    realSourceName = "-Original workflow not set-";
                                }
                                final MetadataValue realSourceValue = MetadataValue.stringValue(realSourceName);
                                columnValues.set(outputSourceColumnIndex, realSourceValue);

                                // Set the real output name
                                final String realOutputName = realOutput.getName();
                                final MetadataValue realOutputNameValue = MetadataValue.stringValue(realOutputName);
                                columnValues.set(outputNameColumnIndex, realOutputNameValue);

                                // Set to process the row normally
                                skipRow = false;
                            }
                        }
                    } else {
                        skipRow = false;
                    }
                    if (skipRow) {
                        continue;
                    }
                }

                // The objects found here are the only ones that receive this row's values.
                final Collection<ClcObject> objects =
                    ResultMetadataUtils.getAssociatedObjectsInRow(
                        metadataTableObject, tableReference, tableModel, i, pm, persistenceInvoker);
                // Diagnostic only: it lists every column value, with "-blank-" for nulls, and runs
                // the folder traversal just to report objects that point at this row. Those
                // objects are not added to the result. A traversal failure throws a
                // PersistenceException, which skips the row like any lookup failure.
                if (objects.isEmpty() && LOGGER.isWarnEnabled()) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("No objects associated with row in " + metadataTableObject.getName() + ": ");
                    for (int j = 0; j < columnNames.size(); j++) {
                        final String columnName = columnNames.get(j);
                        sb.append(columnName).append(": ");
                        final MetadataValue columnValue = columnValues.get(j);
                        if (columnValue == null) {
                            sb.append("-blank-");
                        } else {
                            sb.append(columnValue.getStringValue());
                        }
                        sb.append("; ");
                    }
                    final Collection<ClcObject> byGoingFromObjects =
                            findAssociationsByGoingFromObjects(metadataTableObject, tableReference, tableModel, i);
                    if (byGoingFromObjects.size() > 0) {
                        sb.append("However, when going directly from objects there were ");
                        sb.append(byGoingFromObjects.size()).append(": ").append(byGoingFromObjects);
                    }
                    final String msg = sb.toString();
                    LOGGER.warn(msg);
                }

                // Discard metadata for these objects so only the last metadata is relevant
                for (ClcObject object: objects) {
                    final ObjectEntry objectEntry = getObjectEntry(object);
                    final List<MetadataTableEntry> removed = result.remove(objectEntry);
                    if (removed.size() > 0) {
                        LOGGER.debug("Discarding entries for " + object + ": " + removed);
                    }
                }

                // Remember what each row is about
                for (int j = 0; j < columnNames.size(); j++) {
                    final String columnName = columnNames.get(j);
                    final MetadataValue columnValue = columnValues.get(j);
                    if (columnValue != null) {
                        for (ClcObject object: objects) {
                            // Using List so duplicates will be added repeatedly
                            final ObjectEntry objectEntry = getObjectEntry(object);
                            result.add(objectEntry, new MetadataTableEntry(columnName, columnValue));
                        }
                    }
                }
            } catch (final PersistenceException e) {
                LOGGER.warn("Failed to find objects in row " + i + " in " + tableName, e);
            }
        }
    }

    /**
     * The kind of key depends on whether enableEvictObjects was called. It cannot change once
     * entries exist, so every key in a finished entries map is of one kind.
     */
    private ObjectEntry getObjectEntry(final ClcObject object) {
        if (applicationContext != null) {
            return new EvictableObjectEntry(object);
        }
        return new GivenObjectEntry(object);
    }

    /**
     * Column names come first because each combination is built in their order.
     */
    private void prepareFinish() {
        columnNames = getColumnNames();
        metadataPerObject = getMetadataPerObject(columnNames);
    }

    /**
     * The union of column names in first-seen order over objects and their pairs. E.g. object 1
     * with Sample and object 2 with Lane and Sample gives [Sample, Lane].
     */
    private List<String> getColumnNames() {
        checkEntries();
        final Set<String> distinct = new LinkedHashSet<>();
        for (Map.Entry<?, List<MetadataTableEntry>> entry: entries) {
            for (MetadataTableEntry tableEntry: entry.getValue()) {
                distinct.add(tableEntry.getColumnName());
            }
        }
        return new ArrayList<>(distinct);
    }

    /**
     * One combination per distinct object, in the order the objects first appear in entries.
     */
    private Map<ObjectEntry, MetadataCombination> getMetadataPerObject(
            final List<String> orderedColumnNames) {
        checkEntries();
        final Set<ObjectEntry> objectEntries = getObjectsEntries();
        final Map<ObjectEntry, MetadataCombination> result = new LinkedHashMap<>();
        for (ObjectEntry objectEntry: objectEntries) {
            final MetadataCombination combination = getMetadataCombination(objectEntry, orderedColumnNames);
            result.put(objectEntry, combination);
        }
        return result;
    }

    private void checkEntries() {
        if (entries == null) {
            throw new WorkflowResultMetadataCombinerException("Entries have not been set - call processResults first");
        }
    }

    private Set<ObjectEntry> getObjectsEntries() {
        checkEntries();
        final Set<ObjectEntry> distinct = new LinkedHashSet<>();
        for (Map.Entry<ObjectEntry, List<MetadataTableEntry>> entry: entries) {
            distinct.add(entry.getKey());
        }
        return distinct;
    }

    /**
     * Later pairs for the same column override earlier ones through the HashMap. Every ordered
     * column gets a key, null when the object lacks it. With columns [Sample, Lane] and only
     * Sample=A, the result is {Sample=A, Lane=null}. Equal objects' combinations therefore have
     * the same keys in the same order.
     */
    private MetadataCombination getMetadataCombination(
            final ObjectEntry objectEntry, final List<String> orderedColumnNames) {
        checkEntries();
        final Map<String, MetadataValue> unordered = new HashMap<>();
        final List<MetadataTableEntry> tableEntries = entries.get(objectEntry);
        for (MetadataTableEntry entry: tableEntries) {
            unordered.put(entry.getColumnName(), entry.getColumnValue());
        }
        final Map<String, MetadataValue> nameToValue = new LinkedHashMap<>();
        for (String columnName: orderedColumnNames) {
            final MetadataValue value = unordered.get(columnName);
            nameToValue.put(columnName, value);
        }
        return new MetadataCombination(nameToValue);
    }

    /**
     * Removes the table directly from its parent container. It returns false without removing
     * anything when there is no parent.
     */
    private boolean remove(final MetadataTableObject tableObject) throws PersistenceException {
        PersistenceContainer parentContainer = tableObject.getParent();
        if (parentContainer == null) {
            LOGGER.debug("No parent for " + tableObject);
            return false;
        }
        parentContainer.removeDirect(tableObject);
        return true;
    }

    /** Finds associations reversed by going from all the objects in the same folder as the metadata table */
    private Collection<ClcObject> findAssociationsByGoingFromObjects(
            final MetadataTableObject metadataTableObject,
            final MetadataTableReference tableReference,
            final MetadataTableModel tableModel, final int row)
                    throws PersistenceException {

        final Collection<ClcObject> objectsInSameFolder = new java.util.ArrayList<>();
        final PersistenceContainer parent = metadataTableObject.getParent();
        if (parent == null) {
            LOGGER.warn("Metadata table " + metadataTableObject.getName() + " has no parent");
            return Collections.emptySet();
        }

        // The traversal runs through the persistence invoker. The lambda returns null because only
        // the side effect of filling objectsInSameFolder is needed.
        persistenceInvoker.withPersistenceDo(() -> {
            traverseAllObjectsIn(parent, objectsInSameFolder);
            return null;
        });

        final long rowId = tableModel.toRowId(row);
        final MetadataRowReference rowReference = MetadataRowReference.newInstance(tableReference, rowId);

        final Collection<ClcObject> byTraversalFromObjects = new java.util.ArrayList<>();
        // Keeps only objects whose own associations point at this exact row of this table.
        for (ClcObject object: objectsInSameFolder) {
            if (isAssociatedWith(object, tableReference, rowReference)) {
                byTraversalFromObjects.add(object);
            }
        }

        return byTraversalFromObjects;
    }

    /**
     * Looks only at the object's associations to the given table. It returns false when there are
     * none. With one association it compares that row. With several it logs a warning and returns
     * true if any of them names the row.
     */
    private boolean isAssociatedWith(final ClcObject object,
                                     final MetadataTableReference tableReference,
                                     final MetadataRowReference rowReference) {

        final MetadataAssociations associations = metadataBridge.associationsFor(object);
        final List<MetadataAssociation> forThisTable = new java.util.ArrayList<>();
        for (MetadataAssociation association: associations) {
            if (!tableReference.equals(association.tableReference())) {
                continue;
            }
            forThisTable.add(association);
        }

        if (forThisTable.isEmpty()) {
            return false;
        }

        if (forThisTable.size() == 1) {
            final MetadataAssociation singletonAssociation = forThisTable.iterator().next();
            final MetadataRowReference singletonRowReference = singletonAssociation.rowReference();
            return rowReference.equals(singletonRowReference);
        }

        LOGGER.warn("Had multiple associations from " + object.getName() + " to table: " + forThisTable);
        for (MetadataAssociation association: forThisTable) {
            final MetadataRowReference thatRowReference = association.rowReference();
            if (rowReference.equals(thatRowReference)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks depth-first and collects the object of each holder. Containers are entered
     * recursively, and other structures are ignored. The holder check comes first, so a structure
     * that is both a holder and a container counts as one object and is not descended into.
     */
    private void traverseAllObjectsIn(final PersistenceContainer parent,
                                      final Collection<ClcObject> result)
                    throws PersistenceException {
        final Iterator<PersistenceStructure> iterator = parent.list();
        while (iterator.hasNext()) {
            final PersistenceStructure ps = iterator.next();
            if (ps instanceof ClcObjectHolder) {
                result.add(ps.getObject());
            } else if (ps instanceof PersistenceContainer) {
                final PersistenceContainer childContainer = (PersistenceContainer) ps;
                traverseAllObjectsIn(childContainer, result);
            }
        }
    }

    /**
     * E.g. a workflow named "Align" gives "Partial Workflow Result Metadata-Align-sfx".
     * isMetadataTableNameForAnySubWorkflow and processSubResultMetadataTable both depend on this
     * shape.
     */
    public static String getSubWorkflowMetadataTableName(final Workflow simpleWorkflow) {
        return TABLE_NAME_PREFIX + simpleWorkflow.getName() + TABLE_NAME_SUFFIX;
    }

    /** A single column name and value from a row of a metadata table */
    private static class MetadataTableEntry {

        private final String columnName;
        private final MetadataValue columnValue;

        /**
         * Both arguments must be non-null. processSubResultMetadataTable adds an entry only for
         * non-null cell values, so it never trips the value check.
         */
        public MetadataTableEntry(final String columnName, final MetadataValue columnValue) {
            if (columnName == null) {
                throw new IllegalArgumentException("Column names cannot be null");
            }
            this.columnName = columnName;
            if (columnValue == null) {
                throw new IllegalArgumentException("Values cannot be null");
            }
            this.columnValue = columnValue;
        }

        public String getColumnName() {
            return columnName;
        }

        public MetadataValue getColumnValue() {
            return columnValue;
        }

        /**
         * Used in the debug message that lists an object's discarded pairs.
         */
        @Override
        public String toString() {
            return columnName + " = " + columnValue;
        }
    }
    
    /**
     * Key type of entries and metadataPerObject. hashCode and equals are abstract so every
     * subclass must define its own key equality.
     */
    private abstract static class ObjectEntry {
        public abstract ClcObject getObject();

        @Override
        public abstract int hashCode();

        @Override
        public abstract boolean equals(Object obj);
    }

    /**
     * Holds the object itself for the whole run. Two keys are equal when the ClcObject instances
     * are equal.
     */
    private static class GivenObjectEntry extends ObjectEntry {
        private final ClcObject object;

        public GivenObjectEntry(final ClcObject object) {
            this.object = object;
        }

        @Override
        public ClcObject getObject() {
            return object;
        }

        @Override
        public int hashCode() {
            return object.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof GivenObjectEntry) {
                final GivenObjectEntry that = (GivenObjectEntry) obj;
                return this.object.equals(that.object);
            }
            return false;
        }

        /**
         * Gives the object's name, which appears in warnings and debug messages.
         */
        @Override
        public String toString() {
            return object.getName();
        }
    }

    // Refers to the object by its URL so the object itself need not be kept
    private class EvictableObjectEntry extends ObjectEntry {
        /**
         * This is a non-static inner class so getObject can use the outer applicationContext. Only
         * the URL is kept.
         */
        private final ClcObjectUrl objectUrl;

        public EvictableObjectEntry(final ClcObject object) {
            this.objectUrl = ClcUrlFactory.getObjectUrl(object);
        }

        /**
         * Resolves the URL through applicationContext on every call. Lookup and authentication
         * failures are wrapped in an unchecked exception that propagates to the caller, such as
         * addAssociations.
         */
        @Override
        public ClcObject getObject() {
            try {
                final PersistenceStructure ps = ClcUrlFactory.getPersistenceStructureFrom(applicationContext, objectUrl);
                return ps.getObject();
            } catch (PersistenceException | AuthenticationFailureException e) {
                String message = "Failed to retrieve " + objectUrl;
                throw new WorkflowResultMetadataCombinerException(message, e);
            }
        }

        /**
         * Hashes the same persistence model and object path that equals compares, so equal keys
         * share a hash.
         */
        @Override
        public int hashCode() {
            return Objects.hash(getPersistenceModel(), getObjectPath());
        }

        private String getPersistenceModel() {
            // Expects the URL's resource to be a ClcPersistenceEntry. Both equality and hashing
            // read it through this cast.
            final ClcPersistenceEntry entry = (ClcPersistenceEntry)objectUrl.getResource();
            return entry.getPersistenceModel();
        }

        private List<String> getObjectPath() {
            final ClcPersistenceEntry entry = (ClcPersistenceEntry)objectUrl.getResource();
            return entry.getObjectPath();
        }

        @Override
        public boolean equals(final Object obj) {
            // Two entries for the same model and path are equal even when built from different
            // object instances. This is what merges one object's rows across tables.
            if (obj instanceof WorkflowResultMetadataCombinerImpl.EvictableObjectEntry) {
                final EvictableObjectEntry that = (EvictableObjectEntry) obj;
                return Objects.equals(this.getPersistenceModel(), that.getPersistenceModel()) &&
                       Objects.equals(this.getObjectPath(), that.getObjectPath());
            }
            return false;
        }
    }
}
