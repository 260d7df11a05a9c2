/*
 * Builds one metadata table of string values for workflow results and links result objects to its
 * rows. forObject returns a builder that collects column values. On finish, that builder finds or
 * creates the row for that exact set of values and associates the object with it under the "Result
 * data" role. modifyRow returns a builder that overwrites chosen columns of an existing row. The
 * table is created lazily on the first new row and handed to the constructor's Callback, then
 * saved through the persistence invoker after each change. A read/write lock guards the row lookup
 * map and table edits.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilderException;
import com.zalvevio.api.clc.base.workflow.persistence.DefaultWorkflowPersistenceInvoker;
import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRole;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@ClcObfuscationExclude
public class WorkflowResultMetadataBuilderImpl implements WorkflowResultMetadataBuilder {
	/**
	 * Readers share lookups in combinationToRow, while creating or updating rows takes the
	 * exclusive write lock.
	 */
	private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
	private final Lock readLock = rwLock.readLock();
	private final Lock writeLock = rwLock.writeLock();
	private final MetadataBridge metadataBridge = MetadataBridge.instance();
	/**
	 * Keyed by the whole value map, so a later map equal to an earlier one reuses that row instead
	 * of adding a duplicate.
	 */
	private final Map<MetadataValueMap, MetadataRowReference> combinationToRow = new HashMap<MetadataValueMap, MetadataRowReference>();
	/**
	 * Cache of columns this builder has added or found, keyed by the requested name, so each name
	 * is passed to the table at most once.
	 */
	private final Map<String, MetadataColumn<String>> columnNameToColumn = new HashMap<String, MetadataColumn<String>>();
	
	private final Callback callback;
	/**
	 * Can only be changed while no table exists, see setMetadataTableName.
	 */
	private String metadataTableName = "Workflow Result Metadata";
	/**
	 * Stays null until ensureTable runs on the first row creation, and is never replaced
	 * afterwards.
	 */
	private MetadataTableObject metadataTableObject;
	/**
	 * Rows added by this builder in creation order; createRow uses a row's position here to derive
	 * its row id.
	 */
	private final List<MetadataRow> rows = new ArrayList<MetadataRow>();
	
	/**
	 * Every table save in saveTable runs through this invoker.
	 */
	private WorkflowPersistenceInvoker persistenceInvoker = DefaultWorkflowPersistenceInvoker.DEFAULT_INSTANCE;
	
	public WorkflowResultMetadataBuilderImpl(Callback callback) {
		this.callback = callback;
	}
	
	@Override
	public void setPersistenceInvoker(WorkflowPersistenceInvoker invoker) {
		this.persistenceInvoker = invoker;
	}

	@Override
	public void setMetadataTableName(String tableName) {
		// The table takes its name when created, so a rename after that point would have no effect
		// and is rejected.
		if (metadataTableObject != null) {
			throw new IllegalStateException("The name must be set from the onset");
		}
		this.metadataTableName = tableName;
	}

	@Override
	public ObjectMetadataBuilder forObject(ClcObject object) {
		return new ObjectMetadataBuilder(object);
	}
	
	@Override
	public MetadataColumnValuesBuilder modifyRow(ResultRowIdentifier rowIdentifier) {
		// Only identifiers produced by this class (RowIdentifier) are accepted; any other
		// implementation fails this cast with a ClassCastException.
		MetadataRowReference reference = ((RowIdentifier) rowIdentifier).getReference();
		return new RowMetadataBuilder(reference);
	}

	/**
	 * Returns the row for a value combination, creating it if needed, using a double-checked
	 * pattern. A ReentrantReadWriteLock cannot upgrade a held read lock, so the read lock is
	 * released before the write lock is taken.
	 */
	private MetadataRowReference findOrCreateRow(MetadataValueMap metadataMap, MetadataValueBuilderCallback callback) {
		this.readLock.lock();
		try {
			MetadataRowReference existingRow = this.combinationToRow.get(metadataMap);
			if (existingRow != null) { // fast path - we found it
				return existingRow;
			}
		} finally {
			this.readLock.unlock();
		}
		this.writeLock.lock();
		try {
			// have a look if another lock holder already added this row
			MetadataRowReference existingRow = this.combinationToRow.get(metadataMap);
			if (existingRow != null) {
				return existingRow;
			}
			// nope, we have to add it
			MetadataRowReference reference = createRow(metadataMap);
			this.combinationToRow.put(metadataMap, reference);
			// Uses the per-builder callback parameter, not the constructor's Callback field, and
			// fires only for newly created rows, never for reused ones.
			callback.onNewRowAdded(new RowIdentifier(reference));
			return reference;
		} finally {
			this.writeLock.unlock();
		}
	}

	/**
	 * Adds any missing columns first, then rebuilds the whole row, copying each column's current
	 * string value and replacing those named in the map. For example, row {A:x, B:y} updated with
	 * {B:z} becomes {A:x, B:z}. The table must already exist; rows are only created through
	 * findOrCreateRow.
	 */
	private void updateRow(MetadataRowReference rowReference, MetadataValueMap metadataMap) throws WorkflowResultMetadataBuilderException {
		if (this.metadataTableObject == null) {
			throw new WorkflowResultMetadataBuilderException("Did not expect modifying rows before the table is created");
		}
		this.writeLock.lock();
		try {
			this.metadataTableObject.startNoUndoBlock();
			ArrayList<String> preparedColumnNames = new ArrayList<String>(metadataMap.keys());
			ensureColumns(this.metadataTableObject, preparedColumnNames); // adds missing columns, if any

			// we first add the new columns (if any)
			this.metadataTableObject.endNoUndoBlock();
			// Stays false when no column name matches a map key, in which case nothing is written
			// or saved.
			boolean isDirty = false;
			long externalRowIndex = rowReference.rowId();
			MetadataRow currentRow = this.metadataBridge.row(metadataTableObject, externalRowIndex);
			List<MetadataColumn> columns = this.metadataBridge.columnsOf(metadataTableObject);
			
			MetadataRow.Builder builder = MetadataRow.build();
			for (MetadataColumn col : columns) {
				String value = currentRow.stringAt(col);
				// TODO: This is hard coded to be string!
				String columnName = col.name();
				MetadataValue updateWith = metadataMap.getValue(columnName);
				if (updateWith != null) {
					isDirty = true;
					value = updateWith.getStringValue();
				}
				builder.put(col, value);
			}
			
			if (isDirty) {
				this.metadataTableObject.startNoUndoBlock();
				MetadataRow newRow = builder.done();
				this.metadataBridge.updateRow(metadataTableObject, externalRowIndex, newRow);
				this.metadataTableObject.endNoUndoBlock();
				saveTable(this.metadataTableObject);
			}
		} finally {
			this.writeLock.unlock();
		}
	}

	/**
	 * Runs under the write lock from findOrCreateRow. Columns come back in the same order as the
	 * map's keys, so the i-th name pairs with the i-th column. After the row is stored and saved,
	 * its id is derived from its position in this.rows through the table model. For example, the
	 * second row created maps position 1 to an id.
	 */
	private MetadataRowReference createRow(final MetadataValueMap metadataMap) throws WorkflowResultMetadataBuilderException {
		MetadataTableObject tableObject = ensureTable();
		tableObject.startNoUndoBlock();
		List<String> preparedColumnNames = new ArrayList<String>(metadataMap.keys());
		List<MetadataColumn<String>> columns = ensureColumns(tableObject, preparedColumnNames);
		MetadataRow.Builder builder = MetadataRow.build();
		for (int i = 0; i < preparedColumnNames.size(); i++) {
			String colName = preparedColumnNames.get(i);
			// Never null here, since every name came from this same map's keys.
			String value = metadataMap.getValue(colName).getStringValue();
			builder.put(columns.get(i), value);
		}
		MetadataRow row = builder.done();
		List<MetadataRow> rows = Collections.singletonList(row);
		this.metadataBridge.addRows(tableObject, rows);
		// Must be recorded before the indexOf lookup below, which finds the row's position in this
		// list.
		this.rows.add(row);
		tableObject.endNoUndoBlock();
		saveTable(tableObject);
		MetadataTableModel tableModel = this.metadataBridge.asTableModel(tableObject);
		return MetadataRowReference.newInstance(this.metadataBridge.tableReferenceFrom(tableObject), tableModel.toRowId(this.rows.indexOf(row)));
	}

	/**
	 * The field is assigned only after the callback saved the new table. If saving fails, the
	 * field stays null and the next call creates and saves a table again.
	 */
	private MetadataTableObject ensureTable() throws WorkflowResultMetadataBuilderException {
		if (this.metadataTableObject != null) {
			return this.metadataTableObject;
		}
		MetadataTableObject tableObject = MetadataBridge.instance().createTableObject(this.metadataTableName);
		try {
			this.callback.saveNewMetadataTable(tableObject);
		} catch (Exception e) {
			throw new WorkflowResultMetadataBuilderException("Failed to save new metadata table", e);
		}
		this.metadataTableObject = tableObject;
		return this.metadataTableObject;
	}

	/**
	 * Returns one column per requested name, in the same order, reusing cached columns and adding
	 * missing ones one at a time. startIndex is the count of known columns. For example, with "A"
	 * and "B" cached, a new "C" is added at index 2.
	 */
	private List<MetadataColumn<String>> ensureColumns(MetadataTableObject tableObject, List<String> preparedColumnNames) {
		List<MetadataColumn<String>> columns = new ArrayList<MetadataColumn<String>>(preparedColumnNames.size());
		for (String prepColumn : preparedColumnNames) {
			MetadataColumn<String> existing = this.columnNameToColumn.get(prepColumn);
			if (existing != null) {
				columns.add(existing);
				continue; // we have this column already
			}
			
			int startIndex = this.columnNameToColumn.size();
			List<MetadataColumn<String>> cols = this.metadataBridge.addUniquelyNamedColumns(tableObject, startIndex, Collections.singletonList(prepColumn));
			// A name must map to exactly one new column, or the positional pairing in createRow
			// would go out of step.
			if (cols.size() != 1) {
				throw new WorkflowResultMetadataBuilderException("Expected to add exactly one column, got " + cols.size());
			}
			MetadataColumn<String> newColumn = cols.get(0);
			columns.add(newColumn);
			this.columnNameToColumn.put(prepColumn, newColumn);
		}
		return columns;
	}

	/**
	 * Wraps the save call in the invoker and turns a PersistenceException into a builder
	 * exception.
	 */
	private void saveTable(MetadataTableObject tableObject) throws WorkflowResultMetadataBuilderException {
		try {
			this.persistenceInvoker.withPersistenceDo(() -> tableObject.save());
		} catch (PersistenceException e) {
			throw new WorkflowResultMetadataBuilderException("Failed to save metadata table", e);
		}
	}
	
	/**
	 * Collects values for one object; the LinkedHashMap keeps first-insertion order, which fixes
	 * the column order of a newly created row. Setting a column twice keeps the later value at the
	 * earlier position.
	 */
	private class ObjectMetadataBuilder implements MetadataForObjectBuilder {
		private final ClcObject object;
		private final Map<String, MetadataValue> values = new LinkedHashMap<String, MetadataValue>();
		/**
		 * Without setCallback, rows created for this object are not reported to anyone.
		 */
		private MetadataValueBuilderCallback callback = NoOpRowAddedCallback.INSTANCE;

		public ObjectMetadataBuilder(ClcObject object) {
			this.object = object;
		}

		@Override
		public MetadataForObjectBuilder setMetadataValue(String columnName, MetadataValue metadataValue) {
			values.put(columnName, metadataValue);
			return this;
		}

		@Override
		public MetadataForObjectBuilder setCallback(MetadataValueBuilderCallback callback) {
			this.callback = callback;
			return this;
		}

		/**
		 * Finds or creates the row for the collected values and links the object to it under the
		 * "Result data" role, with the association made outside the undo history.
		 */
		@Override
		public void finish() throws WorkflowResultMetadataBuilderException {
			MetadataValueMap map = new MetadataValueMap(values);
			MetadataRowReference row = findOrCreateRow(map, callback);
			MetadataAssociation association = MetadataAssociation.newInstance(row, MetadataRole.valueOf("Result data"));
			this.object.startNoUndoBlock();
			WorkflowResultMetadataBuilderImpl.this.metadataBridge.associate(this.object, association);
			this.object.endNoUndoBlock();
		}
	}
	
	/**
	 * Collects replacement values for one existing row and applies them through updateRow on
	 * finish.
	 */
	private class RowMetadataBuilder implements MetadataColumnValuesBuilder {
		private final MetadataRowReference rowReference;
		private final Map<String, MetadataValue> values = new LinkedHashMap<String, MetadataValue>();

		public RowMetadataBuilder(MetadataRowReference row) {
			this.rowReference = row;
		}
		
		@Override
		public MetadataColumnValuesBuilder setMetadataValue(String columnName, MetadataValue metadataValue) {
			this.values.put(columnName, metadataValue);
			return this;
		}

		@Override
		public void finish() throws WorkflowResultMetadataBuilderException {
			MetadataValueMap map = new MetadataValueMap(values);
			updateRow(rowReference, map);
		}
	}
	
	/**
	 * Opaque handle that callers pass back to modifyRow, which unwraps the row reference.
	 */
	private static class RowIdentifier implements ResultRowIdentifier {
		private final MetadataRowReference reference;

		public RowIdentifier(MetadataRowReference reference) {
			this.reference = reference;
		}

		public MetadataRowReference getReference() {
			return reference;
		}
	}
	
	/**
	 * Shared default callback that ignores new-row notifications.
	 */
	private static class NoOpRowAddedCallback implements MetadataValueBuilderCallback {
		public static final MetadataValueBuilderCallback INSTANCE = new NoOpRowAddedCallback();

		@Override
		public void onNewRowAdded(ResultRowIdentifier row) {
			// NO-OP
		}
	}

}
