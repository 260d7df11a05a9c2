package com.zalvevio.datatypes.bioinformatics.metadata.bridge;

import static com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnConstraint.KEY;

import com.zalvevio.api.base.icon.IconFetcher;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnConstraint;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType.MetadataConversionParameter;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataConstraintViolationException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataExternalReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowExternalReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataChangedEvent;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataTableObjectValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public final class MetadataTableObjectImpl extends AbstractClcObject implements MetadataTableObject, Replaceable, LazyReferenceUser, Tabular {



	// FIELDS

	public static final String TYPE_NAME = "Metadata Table";
	public static final long INITIAL_COLUMN_ID = 1L;
	public static final long INITIAL_DISAMBIGUATE_NAME_SUFFIX = 1L;

	private static final long serialVersionUID = 1L;

	/**
	 * Column IDs in display order. Each one is a key of columnMap.
	 */
	private List<String> columnIds = new ArrayList<>();
	/**
	 * Not persisted and not copied by createObjectInner. nextColumnId() recovers by skipping IDs
	 * that are already present.
	 */
	private transient long nextColumnId = INITIAL_COLUMN_ID;
	private Map<String, MetadataColumn<?>> columnMap = new HashMap<>();
	private String keyColumnId;
	/**
	 * Maps each key column value to the ID of its row. It is null exactly when keyColumnId is
	 * null.
	 */
	private Map<Object, Long> keyColumnIndex;
	/**
	 * Ascending row IDs. rowIds[i] is the ID of row i in the row list, and every lookup by ID
	 * relies on binarySearch over this array.
	 */
	private long[] rowIds = new long[0];
	private LazyReference<IoList<MetadataRow>> rowsReference;
	/**
	 * Row IDs come from this counter and are persisted, so undo and redo put rows back under the
	 * same IDs and IDs are not reused.
	 */
	private long nextRowId = 1L;


	// CONSTRUCTION

	static MetadataTableObjectImpl newInstance() {
		MetadataTableObjectImpl result = new MetadataTableObjectImpl();
		result.rowsReference = new RowsLazyReference(result, LazyReference.getNewUniqueId());
		return result;
	}


	// LAZYREFERENCEUSER IMPLEMENTATION

	@Override
	public List<LazyReference<?>> getLazyChildren() {
		return CreateList.of(rowsReference);
	}


	// OBJECT TYPE

	@Override
	public String getTypeName() {
		return TYPE_NAME;
	}

	@Override
	public String getClassKey() {
		// A fixed string, not derived from this class's name, so moving or renaming the class
		// leaves it unchanged.
		return "com.zalvevio.datatypes.bioinformatics.metadata.MetadataTableObject";
	}

	static public Icon fetchIcon() {
		return IconFetcher.fetchIcon(MetadataTableObjectImpl.class.getName(), null);
	}

	@Override
	public Icon getIcon() {
		return fetchIcon();
	}

	protected ClcObject createObjectInner() {

		// newInstance gives the clone its own row reference with a fresh unique ID, so the rows
		// are copied into separate storage.
		MetadataTableObjectImpl clone = MetadataTableObjectImpl.newInstance();
		super.copyFields(clone);

		clone.columnIds = new ArrayList<>(this.columnIds);
		clone.columnMap = new HashMap<>(this.columnMap);
		clone.nextRowId = this.nextRowId;
		clone.rowIds = this.rowIds.clone();

		IoList<MetadataRow> cloneRows = clone.checkOutRows();
		cloneRows.addAll(this.checkOutRows());
		clone.rowsReference.checkIn(cloneRows);
		clone.keyColumnId = this.keyColumnId;
		// The key index is copied, so later edits to either table do not change the other's index.
		clone.keyColumnIndex = this.keyColumnIndex == null ? null : new LinkedHashMap<>(this.keyColumnIndex);
		return clone;
	}

	@Override
	protected boolean sameContentsAsInner(AbstractClcObject o) {
		MetadataTableObjectImpl other = (MetadataTableObjectImpl) o;
		// Key column ID, key index and nextColumnId are not compared.
		return nextRowId == other.nextRowId &&
				columnIds.equals(other.columnIds) &&
				columnMap.equals(other.columnMap) &&
				Arrays.equals(rowIds, other.rowIds) &&
				checkOutRows().equals(other.checkOutRows());
	}


	// METADATATABLEOBJECTIMPL PACKAGE INTERFACE

	/**
	 * Returns a copy of the list of columns of this table, in column order.
	 */
	List<MetadataColumn<?>> columns() {

		List<MetadataColumn<?>> result = new ArrayList<>();
		for (String id : this.columnIds) {
			MetadataColumn<?> column = this.columnMap.get(id);
			result.add(column);
		}
		return result;
	}

	/**
	 * Returns the column with ID {@code columnId} or {@code null} if this
	 * table has no such column.
	 */
	MetadataColumn<?> column(String columnId) {
		Objects.requireNonNull(columnId);
		return this.columnMap.get(columnId);
	}

	/**
	 * Returns the key column of this table or {@code null} if this table
	 * has no key column.
	 */
	MetadataColumn<?> keyColumn() {
		return this.keyColumnId == null ? null : this.columnMap.get(this.keyColumnId);
	}

	/**
	 * Returns a copy of the key column index of this table
	 * or {@code null} if this table has no key column.
	 */
	Map<Object, Long> keyMap() {
		return this.keyColumnIndex == null ? null : new LinkedHashMap<>(this.keyColumnIndex);
	}

	/**
	 * Removes the rows with the given IDs. If an undo operation is active, the
	 * removed rows are added to contents of undo operation.
	 * 
	 * @throws IllegalArgumentException if one of the IDs is not the ID of a row of this table
	 */
	void removeRows(long[] rowIdsToDelete) {
		if (rowIdsToDelete.length == 0) { return; }

		IoList<MetadataRow> rows = checkOutRows();
		MovableObjectIterator<MetadataRow> rowsIt = rows.movableIterator(0);
		Map<Long, MetadataRow> removal = new LinkedHashMap<>(rowIdsToDelete.length);
		for (long rowId : rowIdsToDelete) {
			// binarySearch relies on rowIds being sorted, and the returned index is also the row's
			// position in the row list.
			int rowIndex = Arrays.binarySearch(this.rowIds, rowId);
			if (rowIndex < 0) {
				throw new IllegalArgumentException("Unknown row: " + rowId);
			}
			rowsIt.moveTo(rowIndex);
			// Duplicate IDs in rowIdsToDelete collapse into one map entry.
			removal.put(rowId, (MetadataRow) rowsIt.next());
		}
		// The same removal map serves as the undo state and drives the actual removal.
		postEdit(new RemoveRowsEdit(removal));
		removeRows(removal);
	}

	/**
	 * Returns the row with ID {@code rowId} or {@code null} if this table has
	 * no such row. The returned row is restricted to the columns of this table
	 * (see {@link MetadataRow#definedAt}).
	 */
	MetadataRow row(long rowId) {
		int index = Arrays.binarySearch(this.rowIds, rowId);
		if (index < 0) {
			return null;
		}
		else {
			IoList<MetadataRow> rows = checkOutRows();
			MetadataRow row = rows.get(index);
			Collection<MetadataColumn<?>> columns = this.columnMap.values();
			// Restricts the stored row to the table's current columns.
			return row.definedAt(columns);
		}
	}

	/**
	 * If table contains column with same ID as {@code newColumn}, replace that column
	 * with {@code newColumn}, updating values and keyColumnId as necessary.
	 * 
	 * When changing type, convert (coerce) the values of the column to the
	 * new type.
	 * 
	 * When changing constraint to {@code KEY}, an {@code IllegalArgumentException} is thrown
	 * if there is already a key column. A {@code MetadataConstraintViolationException} is thrown
	 * if the column contains missing or duplicate values.
	 * 
	 * @throws IllegalArgumentException if none of the columns in the table has the same ID as {@code newColumn}
	 * 
	 * @throws MetadataConstraintViolationException 
	 * 		when changing constraint to {@code KEY},
	 * 		and values are missing or contain duplicates.
	 * 
	 * @see #updateColumn(MetadataColumn, MetadataConversionParameter)
	 */
	void updateColumn(MetadataColumn<?> newColumn) {
		updateColumn(newColumn, null);
	}

	/**
	 * If table contains column with same ID as {@code newColumn}, replace that
	 * column with {@code newColumn}, updating values and keyColumnId as
	 * necessary.
	 * 
	 * When changing type, convert (coerce) the values of the column to the new type.
	 * 
	 * When changing constraint to {@code KEY}, an {@code IllegalArgumentException} is thrown
	 * if there is already a key column. A {@code MetadataConstraintViolationException} is thrown
	 * if the column contains missing or duplicate values.
	 * 
	 * @param newColumn                     The new version of the column
	 * @param conversionParameter           Will be used when column type is changed to convert values one by one.
	 * 
	 * @throws IllegalArgumentException if none of the columns in the table has the same ID as {@code newColumn}
	 * 
	 * @throws MetadataConstraintViolationException
	 * 		when changing constraint to {@code KEY},
	 * 		and values are missing or contain duplicates.
	 */
	void updateColumn(MetadataColumn<?> newColumn, MetadataConversionParameter conversionParameter) {
		MetadataColumn<?> oldColumn = column(newColumn.id());
		if (oldColumn == null) {
			throw new IllegalArgumentException("Unknown column: " + newColumn.id());
		}
		else if (oldColumn.equals(newColumn)) {
			return;
		}

		List<Object> newValues = null;
		// Values are converted only when the type changes. When only the name or constraint
		// changes, newValues stays null and the rows are left as they are.
		if (!newColumn.type().equals(oldColumn.type())) {
			// Existing values are coerced to the new column type
			newValues = convertedValues(oldColumn, newColumn, conversionParameter);
		}

		final String newKeyColumnId;
		final Map<Object, Long> newKeyColumnIndex;
		if (newColumn.constraint() != oldColumn.constraint()) {
			// Turning a column into the key needs non-null, unique values in every row. An empty
			// table always satisfies this.
			if (newColumn.constraint() == KEY) {
				if (this.keyColumnId != null) {
					throw new IllegalArgumentException("Cannot create a second key column");
				}
				newKeyColumnId = newColumn.id();
				newKeyColumnIndex = buildKeyColumnIndex(newColumn);
				if (newKeyColumnIndex == null) {
					throw new MetadataConstraintViolationException("Missing values or duplicate values: cannot make " +
							newColumn.name() + " a key column");
				}
			}
			else {
				newKeyColumnId = null;
				newKeyColumnIndex = null;
			}
		}
		else {
			newKeyColumnId = this.keyColumnId;
			// The same index instance is kept when the constraint is unchanged.
			newKeyColumnIndex = this.keyColumnIndex;
		}

		// The edit must be constructed before replaceColumn, because its constructor reads the
		// current column, the key column ID and index, and the row values as the undo state.
		postEdit(new UpdateColumnEdit(newColumn, newKeyColumnId, newKeyColumnIndex, newValues));
		replaceColumn(newColumn, newKeyColumnId, newKeyColumnIndex, newValues);
	}

	private List<Object> convertedValues(MetadataColumn<?> oldColumn, MetadataColumn<?> newColumn,
			MetadataConversionParameter conversionParameter) {

		IoList<MetadataRow> rows = this.rowsReference.checkOut();
		List<Object> result = new ArrayList<>(rows.size());
		for (MetadataRow row : rows) {
			// Produces one value per row, in row order. Null values are passed to coerce as well.
			result.add(newColumn.type().coerce(row.valueAt(oldColumn), conversionParameter));
		}
		return result;
	}

	/**
	 * Returns an empty {@code Optional} if every non-null value of {@code existing}
	 * is accepted by {@code candidateType}, or
	 * an {@code Optional} containing an example of a value that would be rejected
	 * by {@code candidateType}.
	 */
	Optional<String> canConvertColumn(MetadataColumn<?> existing, MetadataColumnType<?> candidateType,
			MetadataConversionParameter conversionParameter) {
		for (MetadataRow row : checkOutRows()) {
			Object value = row.valueAt(existing);
			// Null values are skipped. The first rejected value is returned, formatted by the
			// existing column type.
			if (value != null && !candidateType.accepts(value, conversionParameter)) {
				return Optional.ofNullable(existing.type().asString(value));
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns {@code true} if and only if the column with ID {@code columnId}
	 * has defined and unique values in each row. If the column is a key
	 * column, {@code true} is returned, even if the column would otherwise
	 * not be eligible to be a key column. If another column is already the key
	 * column of this table, {@code false} is returned.
	 * 
	 * @throws IllegalArgumentException
	 *             if {@code columnId} is not the id of a column
	 */
	boolean isCandidateKeyColumn(String columnId) {
		MetadataColumn<?> column = column(columnId);
		if (column == null) {
			throw new IllegalArgumentException("Unknown column: " + columnId);
		}
		return isCandidateKeyColumn(column);
	}

	/**
	 * Returns {@code true} if and only if the given column has at least one non-null
	 * value in a row of this table.
	 * 
	 * @throws IllegalArgumentException
	 *             if {@code columnId} is not the id of a column
	 */
	boolean hasValues(String columnId) {
		MetadataColumn<?> column = column(columnId);
		if (column != null) {
			return hasValues(column);
		}
		throw new IllegalArgumentException("Unknown column: " + columnId);
	}

	/**
	 * Returns a new metadata table with the given columns, containing the rows of
	 * this table, each with its row ID in the surrogate ID column.
	 */
	MetadataTable select(List<? extends MetadataColumn<?>> columns) {
		IoList<MetadataRow> rows = checkOutRows();
		MetadataTable.Builder builder = MetadataTable.build(getName(), columns);
		MetadataColumn<Long> surrogateIdColumn = MetadataColumn.surrogateId();
		int i = 0;
		for (MetadataRow row : rows) {
			// i walks rowIds in step with the rows, attaching each row's own ID in the surrogate
			// ID column.
			builder.add(row.rebuild().put(surrogateIdColumn, this.rowIds[i++]).done());
		}
		return builder.done();
	}

	/**
	 * Appends the given columns after the existing columns.
	 * 
	 * @see #addColumns(int, List)
	 */
	void addColumns(List<? extends MetadataColumn<?>> columns) {
		addColumns(this.columnIds.size(), columns);
	}

	/**
	 * Creates a new column of type <code>columnType</code> for each string in
	 * <code>suggestedNames</code> and inserts the new columns at <code>insertionPoint</code>.
	 * If a suggested name is not identical to the name of any of the existing columns in this table, it is
	 * used as is. Otherwise, a new name is calculated by adding a numeric suffix. The
	 * names on the new columns are always unique, even when two or more of the
	 * strings in suggestedNames have the same name.
	 * 
	 * @return List the columns that were added, in the
	 *         order they were given, i.e. in the same order as the
	 *         corresponding strings.
	 */
	<T> List<MetadataColumn<T>> addUniquelyNamedColumns(int insertionPoint, List<String> suggestedNames,
			MetadataColumnType<T> columnType) {
		// The bound is size + 1, so insertionPoint may equal the column count, which appends.
		IndexOutOfBoundsExceptions.checkIndex(insertionPoint, this.columnIds.size() + 1);
		List<MetadataColumn<T>> result = new ArrayList<>();
		Set<String> usedNames = columnMap.values().stream().map(c -> c.name()).collect(Collectors.toSet());
		for (String suggestedName : suggestedNames) {
			String uniqueName = uniqueColumnName(suggestedName, usedNames);
			// IDs are taken from nextColumnId() before addColumns validates, so a rejected call
			// still advances the counter.
			result.add(MetadataColumn.newInstance(nextColumnId(), uniqueName, null, columnType));
			// Names chosen in this call count as used, so duplicate suggestions also get suffixes.
			// Example: ["A", "A"] with no existing A gives "A" and "A-1".
			usedNames.add(uniqueName);
		}
		addColumns(insertionPoint, result);
		return result;
	}

	/**
	 * If no columns are given, do nothing. 
	 * 
	 * Otherwise, if table contains a column with ID identical to ID of any of the columns in
	 * <code>columns</code>, or if table contains a key column and so does <code>columns</code>,
	 * throw IllegalArgumentException.
	 * 
	 * Otherwise, if the table has rows and any of the columns in <code>columns</code>
	 * does not allow null values, throw MetadataConstraintViolationException
	 * 
	 * Otherwise, insert the given columns at index i, where i is the insertion point.
	 * If an undo operation is active, the added columns are added to contents of undo operation.
	 * 
	 * @throws IllegalArgumentException if table contains a key column and so does <code>columns</code>,
	 * 			or if table contains a column with ID identical to ID of any of the columns in
	 * 			<code>columns</code>
	 * 
	 * @throws MetadataConstraintViolationException if <code>columns</code>
	 *             contains a column that does not allow null values and the table has rows
	 */
	void addColumns(int insertionPoint, List<? extends MetadataColumn<?>> columns) {
		if (columns.isEmpty()) { return; }

		MetadataColumn<?> oldKeyColumn = keyColumn();
		MetadataColumn<?> newKeyColumn = this.keyColumn(columns);
		if (oldKeyColumn != null && newKeyColumn != null) {
			throw new IllegalArgumentException("Only one key column allowed");
		}

		Map<String, MetadataColumn<?>> addition = new LinkedHashMap<>();
		for (MetadataColumn<?> column : columns) {
			String id = column.id();
			if (columnIds.contains(id) || addition.containsKey(id)) {
				throw new IllegalArgumentException("Duplicate column with ID '" + id + "' detected");
			}
			else if (column.constraint() == KEY && column != newKeyColumn) {
				throw new IllegalArgumentException("Only one key column allowed");
			}
			addition.put(id, column);
		}

		// New columns have no values, so on a non-empty table a column that disallows null would
		// start out violating its constraint.
		if (0 < this.rowIds.length) {
			for (MetadataColumn<?> column : columns) {
				if (!column.constraint().allowsNull()) {
					String message = "Null values not allowed by column '" + column.name() + "'";
					throw new MetadataConstraintViolationException(message);
				}
			}
		}

		postEdit(new AddColumnsEdit(insertionPoint, addition, newKeyColumn));
		addColumns(insertionPoint, addition, newKeyColumn, null);
	}

	/**
	 * If this table does not contain a columns with ID <code>columnId</code>,
	 * throw IllegalArgumentException, otherwise remove that column. If an undo
	 * operation is active, the removed column and corresponding values are added
	 * to contents of undo operation.
	 * 
	 * @throws IllegalArgumentException if table does not contain column with that ID
	 */
	void removeColumn(String columnId) {
		Objects.requireNonNull(columnId);
		MetadataColumn<?> column = column(columnId);
		if (column == null) {
			throw new IllegalArgumentException("Unknown column: " + columnId);
		}

		IoList<MetadataRow> rows = checkOutRows();
		// The builder is reused. Each done() yields a row that holds only this column's value, one
		// per table row, for restoring on undo.
		List<MetadataRow> deletedValues = new ArrayList<>(rows.size());
		MetadataRow.Builder rowBuilder = MetadataRow.build();
		for (MetadataRow row : rows) {
			deletedValues.add(rowBuilder.put(column, row.valueAt(column)).done());
		}

		// The column's current position is recorded so undo reinserts it in the same place.
		postEdit(new RemoveColumnEdit(this.columnIds.indexOf(columnId), column, deletedValues));
		removeColumns(Collections.singletonMap(columnId, column));
	}

	/**
	 * If the table has no key column, adds <code>rows</code> as new rows.
	 * Otherwise, each row in <code>rows</code> whose key equals the key of a row in this
	 * table is merged into that row (see {@link MetadataRow#overwritten(java.util.Collection, MetadataRow)}),
	 * and the remaining rows are added as new rows.
	 * 
	 * @throws MetadataConstraintViolationException if table has a key column and there is a
	 * 			row in <code>rows</code> whose key column data is null
	 * 
	 * @throws IllegalArgumentException
	 * 			if there is a key column in this table and a row in <code>rows</code>
	 * 			is undefined in that column
	 */
	void mergeRows(List<MetadataRow> rows) {
		if (rows.isEmpty()) { return; }

		MetadataColumn<?> keyColumn = this.keyColumn();
		if (keyColumn == null) {
			addRows(rows);
		}
		else {
			Map<Long, MetadataRow> oldRows = new LinkedHashMap<>();
			Map<Long, MetadataRow> newRows = new LinkedHashMap<>();
			List<MetadataRow> rowsToAdd = new ArrayList<>();
			Collection<MetadataColumn<?>> columns = this.columnMap.values();
			for (MetadataRow row : rows) {
				if (!row.definedAt(keyColumn)) {
					throw new IllegalArgumentException("Cannot merge row with with undefined key");
				}
				Object key = row.valueAt(keyColumn);
				if (key == null) {
					throw new MetadataConstraintViolationException("Key cannot be null");
				}
				// keyColumnIndex is non-null here because a key column exists.
				Long rowId = this.keyColumnIndex.get(key);
				if (rowId == null) {
					rowsToAdd.add(row);
				}
				else {
					MetadataRow oldRow = row(rowId);
					MetadataRow newRow = oldRow.overwritten(columns, row);
					// Unchanged rows are left out, so the undo state holds only real changes.
					if (!oldRow.equals(newRow)) {
						oldRows.put(rowId, oldRow);
						newRows.put(rowId, newRow);
					}
				}
			}
			// Groups the replaced and the added rows into a single undoable step and a single
			// notification.
			startUndoAndEventBlock("updateAndAddRows");
			if (!newRows.isEmpty()) {
				replaceRowsWithUndo(oldRows, newRows);
			}
			addRows(rowsToAdd);
			endUndoAndEventBlock();
		}
	}

	/**
	 * If a row in <code>rows</code> has a null value in a column that does not allow nulls,
	 * or a key column value that equals the key of a row in the table
	 * or of another row in <code>rows</code>, throw MetadataConstraintViolationException.
	 * 
	 * Otherwise, add table rows for the rows in <code>rows</code>. For each of those new rows,
	 * set value in the i'th column to the i'th value in corresponding row in <code>rows</code>.
	 * If an undo operation is active, the added rows are added to contents of undo operation.
	 * 
	 * @throws MetadataConstraintViolationException if a null value is not allowed
	 *             		or a key column value is duplicate
	 */
	void addRows(List<MetadataRow> rows) {
		if (rows.isEmpty()) { return; }

		Set<Object> newKeyValues = new HashSet<>();
		Map<Long, MetadataRow> addition = new LinkedHashMap<>();
		MetadataRow.Builder rowBuilder = MetadataRow.build();
		Collection<MetadataColumn<?>> columns = this.columnMap.values();
		// Rows are validated and rebuilt before anything in the table changes. A failing row
		// leaves the table untouched, but IDs already taken from nextRowId() are not given back.
		for (MetadataRow row : rows) {
			Objects.requireNonNull(row);
			// Only the table's columns are copied. Values a row holds for other columns are
			// dropped, and a column the row lacks is read through valueAt as its value.
			for (MetadataColumn<?> column : columns) {
				Object value = row.valueAt(column);
				MetadataColumnConstraint constraint = column.constraint();
				if (value == null && !constraint.allowsNull()) {
					String message = "Null value not allowed in column '" + column.name() + "'";
					throw new MetadataConstraintViolationException(message);
				}
				else if (constraint == KEY && (this.keyColumnIndex.containsKey(value) || !newKeyValues.add(value))) {
					String message = "Duplicate value '" + column.type().asString(value) + "' not allowed in column '" + column.name() + "'";
					throw new MetadataConstraintViolationException(message);
				}
				// The builder is reused. Every table column is put again for each row, so no value
				// carries over from the previous row.
				rowBuilder.put(column, value);
			}
			
			rowBuilder.setExternalReferences(row.getExternalReferences());
			addition.put(nextRowId(), rowBuilder.done());
		}
		postEdit(new AddRowsEdit(addition));
		addRows(addition);
	}

	/**
	 * If this table does not contain a row with ID <code>rowId</code>, throw
	 * IllegalArgumentException. Otherwise, update the row with the values defined
	 * in <code>updates</code>. If an undo operation is active, the old and
	 * new rows are added to contents of undo operation.
	 * 
	 * @throws IllegalArgumentException if table does not contain row with that ID
	 * 
	 * @throws MetadataConstraintViolationException
	 *             if <code>updates</code> changes the key column value to null
	 *             or to a value used by another row
	 */
	void updateRow(long rowId, MetadataRow updates) {
		Objects.requireNonNull(updates);
		MetadataRow oldRow = this.row(rowId);
		if (oldRow == null) {
			throw new IllegalArgumentException("Unknown row: " + rowId);
		}

		MetadataColumn<?> keyColumn = keyColumn();
		// Key checks apply only when updates defines the key column. An unchanged key needs no
		// uniqueness check.
		if (keyColumn != null && updates.definedAt(keyColumn)) {
			Object oldKey = oldRow.valueAt(keyColumn);
			Object newKey = updates.valueAt(keyColumn);
			if (!oldKey.equals(newKey)) {
				if (newKey == null) {
					throw new MetadataConstraintViolationException("Value required in key column");
				}
				else if (this.keyColumnIndex.containsKey(newKey)) {
					throw new MetadataConstraintViolationException("Value uniqueness required in key column");
				}
			}
		}

		MetadataRow newRow = oldRow.overwritten(columnMap.values(), updates);
		if (!oldRow.equals(newRow)) {
			replaceRowsWithUndo(Collections.singletonMap(rowId, oldRow), Collections.singletonMap(rowId, newRow));
		}
	}
	
	/**
	 * Returns {@code true} if any of the rows have external references, {@code false} otherwise
	 */
	protected boolean hasExternalReferences() {
		return checkOutRows().stream().anyMatch(row -> !row.getExternalReferences().isEmpty());
	}
	
	/**
	 * Returns a new list consisting of the references found in the rows matching the provided row ids.
	 * 
	 * @param ids An array of sorted ids for rows pointing to external references
	 * @return The resulting references of the matching rows with IDs according to the provided IDs/indexes
	 */
	List<MetadataRowExternalReference> getExternalReferences(long[] ids) {
		IoList<MetadataRow> rows = this.checkOutRows();
		List<MetadataRowExternalReference> result = new ArrayList<>();
		if (ids.length == 0) {
			return result;
		}
		
		MetadataColumn<?> keyColumn = this.keyColumn();
		
		// ids must be in ascending order and be row IDs of this table, because the walk advances
		// through both arrays together and only moves past an id once it matches.
		int idIndex = 0; // Keeps track of a particular row ID
		for(int i = 0; i < this.rowIds.length; i++){
			if(ids[idIndex] == this.rowIds[i]) {
				this.addExternalReferences(keyColumn, rows, i, result);
				idIndex++;
				
				// All requested IDs are matched, so the remaining rows need not be scanned.
				if(idIndex == ids.length) {
					return result;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns a new list consisting of every reference found in any of the rows
	 */
	List<MetadataRowExternalReference> getAllExternalReferences() {
		IoList<MetadataRow> rows = this.checkOutRows();
		
		List<MetadataRowExternalReference> result = new ArrayList<>();
		
		MetadataColumn<?> keyColumn = this.keyColumn();
		
		for(int i = 0; i < this.rowIds.length; i++) {
			this.addExternalReferences(keyColumn, rows, i, result);
		}
	
		return result;
	}
	
	
	// PRIVATE BEHAVIOR
	
	private void addExternalReferences(MetadataColumn<?> keyColumn, IoList<MetadataRow> rows, int index, List<MetadataRowExternalReference> result) {
		MetadataRow row = rows.get(index);
		
		// keyColumnData is null when the table has no key column.
		String keyColumnData = keyColumn == null ? null : row.stringAt(keyColumn);
		List<MetadataExternalReference> externalRefsForRow = row.getExternalReferences();
		
		for(MetadataExternalReference externalRow : externalRefsForRow) {
			result.add(new MetadataRowExternalReferenceImpl(externalRow, this.rowIds[index], keyColumnData));
		}
	}

	/**
	 * Returns {@code true} if and only if the given column has defined and unique values
	 * in each row. If the column is a key column, {@code true} is returned, even if the
	 * column would otherwise not be eligible to be a key column. If another column is
	 * already the key column of this table, {@code false} is returned.
	 */
	private boolean isCandidateKeyColumn(MetadataColumn<?> column) {
		if (column.id().equals(this.keyColumnId)) {
			return true;
		}
		else if (this.keyColumnId != null) {
			return false;
		}
		else {
			return buildKeyColumnIndex(column) != null;
		}
	}

	/**
	 * Returns {@code true} if and only if the given column has at least one non-null value
	 * in a row of this table.
	 */
	private boolean hasValues(MetadataColumn<?> column) {
		for (MetadataRow row : this.checkOutRows()) {
			if (row.valueAt(column) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a new column ID that has not been used in any of the columns of this table.
	 * 
	 * @see #getColumnId(long)
	 */
	private String nextColumnId() {
		// Skips IDs already in use. The counter is transient and starts again at INITIAL_COLUMN_ID
		// after cloning or restoring, so an existing column's ID is never handed out twice.
		while (this.columnMap.containsKey(getColumnId(this.nextColumnId))) {
			this.nextColumnId += 1;
		}
		return getColumnId(this.nextColumnId++);
	}

	/**
	 * Returns the public string representation of the internal column ID {@code columnId}.
	 */
	public static String getColumnId(long columnId) {
		return String.valueOf(columnId);
	}

	/**
	 * Returns null if any row has a null or duplicate value in the column. A table with no rows
	 * yields an empty index, so any column qualifies there. Row i is paired with rowIds[i].
	 */
	private Map<Object, Long> buildKeyColumnIndex(MetadataColumn<?> keyColumn) {
		Map<Object, Long> result = new LinkedHashMap<>(this.rowIds.length);
		int i = 0;
		for (MetadataRow row : checkOutRows()) {
			Object key = row.valueAt(keyColumn);
			if (key == null || result.containsKey(key)) {
				return null;
			}
			result.put(key, this.rowIds[i++]);
		}
		return result;
	}

	/**
	 * If {@code usedNames} contains no name equal to {@code suggestedName}, returns
	 * {@code suggestedName}; otherwise returns the first name obtained by adding suffix
	 * {@code -n} to {@code suggestedName} that is not in {@code usedNames}, where n is a
	 * positive integer ({@code suggestedName-1, suggestedName-2}, and so on).
	 * 
	 * Example: used names are A and A-1. Returns A-2.
	 */
	private String uniqueColumnName(String suggestedName, Set<String> usedNames) {
		if (usedNames.contains(suggestedName)) {
			return findNewColumnNameWithSuffix(suggestedName, usedNames);
		}
		else {
			return suggestedName;
		}
	}

	/**
	 * Tries suffixes 1, 2, and so on until a free name is found. Example: used names A and A-1
	 * give A-2.
	 */
	private String findNewColumnNameWithSuffix(String suggestedName, Set<String> usedNames) {
		long candidateSuffix = INITIAL_DISAMBIGUATE_NAME_SUFFIX;
		while (usedNames.contains(getCandidateColumnName(suggestedName, candidateSuffix))) {
			candidateSuffix += 1;
		}
		return getCandidateColumnName(suggestedName, candidateSuffix);
	}

	public static String getCandidateColumnName(String suggestedName, long candidateSuffix) {
		return suggestedName + "-" + candidateSuffix;
	}

	/**
	 * Order of keys of <code>columns</code> determines insertion order of the
	 * corresponding columns.
	 * 
	 * <code>newKeyColumn</code> is non-null if and only if <code>columns</code> contains a column with a
	 * key constraint in which case <code>newKeyColumn</code> IS that column and a key column index
	 * associated with it will be created during this call.
	 * 
	 * <code>values</code> can be null, in which case the rows are left unchanged. If non-null,
	 * <code>values</code> contains one <code>MetadataRow</code> per table row, holding the
	 * values of the added columns; the index of the row corresponds to the index of the
	 * table row it is merged into.
	 */
	private void addColumns(int insertionPoint, Map<String, MetadataColumn<?>> columns,
			MetadataColumn<?> newKeyColumn, List<MetadataRow> values) {

		// The iteration order of columns is the insertion order, which is why callers pass
		// LinkedHashMap or singleton maps.
		this.columnIds.addAll(insertionPoint, columns.keySet());
		this.columnMap.putAll(columns);
		if (newKeyColumn != null) {
			this.keyColumnId = newKeyColumn.id();
			// The new key column starts with an empty index. This matches the table only when it
			// has no rows.
			this.keyColumnIndex = new LinkedHashMap<>();
		}

		if (values != null) {
			IoList<MetadataRow> rows = this.checkOutRows();
			// Entry i of values corresponds to row i in rows
			try {
				// Entry i of values holds the restored values for row i and is joined with that
				// row's other values.
				rows.modifyAll((index, row) -> row.disjointUnion(values.get(index)), 0, rows.size(), NullActivity.INSTANCE);
			}
			catch (InterruptedException e) {
				throw new PersistenceExceptionUnchecked("Operation interrupted", e);
			}
			this.rowsReference.checkIn(rows);
		}
		setDirty(true);
		fireEvent(new MetadataChangedEvent(this));
	}

	/**
	 * Replaces the column with the same ID as {@code newColumn} with {@code newColumn}
	 * and, if {@code newValues} is non-empty, sets the values of that column row by row.
	 */
	private void replaceColumn(
			MetadataColumn<?> newColumn, String newKeyColumnId, Map<Object, Long> newKeyColumnIndex, List<Object> newValues) {

		this.keyColumnIndex = newKeyColumnIndex;
		this.keyColumnId = newKeyColumnId;

		this.columnMap.put(newColumn.id(), newColumn);
		// Null or empty newValues leaves the rows unchanged. This includes a table with no rows.
		if (!Null.isEmpty(newValues)) {
			IoList<MetadataRow> rows = this.rowsReference.checkOut();
			// newValues must hold exactly one value per row.
			if (rows.size() != newValues.size()) {
				throw new IllegalArgumentException("newValues' size (" + newValues.size()
										+ ") is not equal to number of rows (" + rows.size() + ")");
			}
			// Entry i of newValues corresponds to row i in rows
			try {
				rows.modifyAll((index, row) -> row.rebuild().put(newColumn, newValues.get(index)).done(), 0, rows.size(), NullActivity.INSTANCE);
			}
			catch (InterruptedException e) {
				throw new PersistenceExceptionUnchecked("Operation interrupted", e);
			}
			this.rowsReference.checkIn(rows);
		}

		setDirty(true);
		fireEvent(new MetadataChangedEvent(this));
	}

	private void removeColumns(Map<String, MetadataColumn<?>> columns) {
		this.columnIds.removeAll(columns.keySet());
		this.columnMap.keySet().removeAll(columns.keySet());
		// Removing the key column also drops its index.
		if (columns.containsKey(this.keyColumnId)) {
			this.keyColumnId = null;
			this.keyColumnIndex = null;
		}

		if (0 < this.rowIds.length) {
			IoList<MetadataRow> rows = checkOutRows();
			try {
				// Values of the removed columns are cleared from every row.
				rows.modifyAll((index, row) -> row.undefinedAt(columns.values()), 0, rows.size(), NullActivity.INSTANCE);
			}
			catch (InterruptedException e) {
				throw new PersistenceExceptionUnchecked("Operation interrupted", e);
			}
			this.rowsReference.checkIn(rows);
		}
		setDirty(true);
		fireEvent(new MetadataChangedEvent(this));
	}

	private void replaceRowsWithUndo(Map<Long, MetadataRow> oldRows, Map<Long, MetadataRow> newRows) {
		postEdit(new UpdateRowsEdit(oldRows, newRows));
		replaceRows(newRows);
	}

	private void replaceRows(Map<Long, MetadataRow> newRows) {
		MetadataColumn<?> keyColumn = keyColumn();
		IoList<MetadataRow> rows = checkOutRows();
		// binarySearch below requires rowIds to be in ascending order.
		Arrays.sort(this.rowIds);
		for (Entry<Long, MetadataRow> entry : newRows.entrySet()) {
			long rowId = entry.getKey();
			int index = Arrays.binarySearch(this.rowIds, rowId);
			MetadataRow newRow =  entry.getValue();
			MetadataRow oldRow = rows.set(index, newRow);
			if (keyColumn != null) {
				// The old key is removed before the new one is put, so a row whose key did not
				// change keeps its entry in the index.
				this.keyColumnIndex.remove(oldRow.valueAt(keyColumn));
				this.keyColumnIndex.put(newRow.valueAt(keyColumn), rowId);
			}
		}
		this.rowsReference.checkIn(rows);
		setDirty(true);
		fireEvent(new MetadataChangedEvent(this));
	}

	private long nextRowId() {
		return this.nextRowId++;
	}

	/**
	 * Inserts the given rows (key is row ID, value is row) so that row IDs stay sorted,
	 * and updates the key column index.
	 */
	private void addRows(Map<Long, MetadataRow> addition) {

		MetadataColumn<?> keyColumn = keyColumn();
		long[] addedRowIds = new long[addition.size()];
		int addedIndex = 0;
		for (Entry<Long, MetadataRow> entry : addition.entrySet()) {
			addedRowIds[addedIndex++] = entry.getKey();
			if (keyColumn != null) {
				this.keyColumnIndex.put(entry.getValue().valueAt(keyColumn), entry.getKey());
			}
		}

		// Merges two ascending arrays into one sorted array. This requires the keys of addition to
		// be in ascending order, as the IDs from nextRowId() are. Example: [1, 5] merged with [2,
		// 3] gives [1, 2, 3, 5].
		long[] newRowIds = new long[this.rowIds.length + addition.size()];
		int oldIndex = 0;
		int additionIndex = 0;
		while (oldIndex < this.rowIds.length || additionIndex < addedRowIds.length) {
			if (oldIndex < this.rowIds.length &&
				(additionIndex == addedRowIds.length || this.rowIds[oldIndex] < addedRowIds[additionIndex])) {
					
				newRowIds[oldIndex + additionIndex] = this.rowIds[oldIndex++];
			}
			else {
				newRowIds[oldIndex + additionIndex] = addedRowIds[additionIndex++];
			}
		}

		this.rowIds = newRowIds;

		IoList<MetadataRow> rows = checkOutRows();
		// The runs refer to positions in the merged rowIds. Inserting them in ascending order
		// means every position before interval.n1 already holds its final row when a run is
		// inserted.
		for (DoubleInt interval : rowIndexIntervalsFor(addition.keySet(), this.rowIds)) {
			List<MetadataRow> rowsForInterval = new ArrayList<>(interval.n2 - interval.n1);
			for (int rowIndex = interval.n1; rowIndex < interval.n2; ++rowIndex) {
				rowsForInterval.add(addition.get(this.rowIds[rowIndex]));
			}
			rows.addAll(interval.n1, rowsForInterval);
		}
		this.rowsReference.checkIn(rows);
		setDirty(true);
		fireEvent(new MetadataChangedEvent(this));
	}

	/**
	 * Removes the rows whose IDs are the keys of {@code removal} and updates
	 * the key column index.
	 */
	private void removeRows(Map<Long, MetadataRow> removal) {

		MetadataColumn<?> keyColumn = keyColumn();
		for (Entry<Long, MetadataRow> entry : removal.entrySet()) {
			if (keyColumn != null) {
				this.keyColumnIndex.remove(entry.getValue().valueAt(keyColumn));
			}
		}

		// The runs are processed from last to first, so clearing a later run never shifts the
		// positions of the runs still to be cleared.
		List<DoubleInt> intervals = rowIndexIntervalsFor(removal.keySet(), this.rowIds);
		Collections.reverse(intervals);
		IoList<MetadataRow> rows = this.checkOutRows();

		// newRowIds is filled from the back. Each run copies the IDs between the end of that run
		// and the previous source end, then skips over the run. Example: rowIds = [1, 2, 3, 5, 8]
		// with runs (4, 5) and (1, 3) copies nothing, then 5, then the head 1, giving [1, 5].
		long[] newRowIds = new long[this.rowIds.length - removal.size()];
		int rowIdSrcEnd = this.rowIds.length;
		int rowIdDstEnd = newRowIds.length;
		for (DoubleInt interval : intervals) {

			int rowIdCopyCount = rowIdSrcEnd - interval.n2;
			System.arraycopy(this.rowIds, rowIdSrcEnd - rowIdCopyCount, newRowIds, rowIdDstEnd - rowIdCopyCount, rowIdCopyCount);
			rowIdSrcEnd = interval.n1;
			rowIdDstEnd -= rowIdCopyCount;

			rows.subList(interval.n1, interval.n2).clear();
		}
		// Copies the untouched head before the first removed run.
		System.arraycopy(this.rowIds, 0, newRowIds, rowIdDstEnd - rowIdSrcEnd, rowIdSrcEnd);
		this.rowIds = newRowIds;

		this.rowsReference.checkIn(rows);
		setDirty(true);
		fireEvent(new MetadataChangedEvent(this));
	}

	/**
	 * Groups the table positions of the given row IDs into half-open [n1, n2) runs of consecutive
	 * indexes, returned in ascending order. The IDs are sorted first so that adjacent positions
	 * fall into the same run. Example: rowIds = [1, 2, 3, 5, 8] and IDs {8, 2, 3} give indexes 1,
	 * 2 and 4, and so the runs (1, 3) and (4, 5).
	 */
	private static List<DoubleInt> rowIndexIntervalsFor(Set<Long> rowIdCollection, long[] rowIds) {

		long[] rowIdArray = new long[rowIdCollection.size()];
		int i = 0;
		for (long rowId : rowIdCollection) {
			rowIdArray[i++] = rowId;
		}
		Arrays.sort(rowIdArray);

		List<DoubleInt> intervals = new ArrayList<>();
		int intervalStart = 0;
		int intervalEnd = 0;
		for (long rowId : rowIdArray) {
			int rowIndex = Arrays.binarySearch(rowIds, rowId);
			// A position right after the current run extends it. Because intervalEnd starts at 0,
			// index 0 starts the first run without adding an empty one.
			if (rowIndex == intervalEnd) {
				intervalEnd++;
			}
			else {
				if (intervalStart < intervalEnd) {
					intervals.add(new DoubleInt(intervalStart, intervalEnd));
				}
				intervalStart = rowIndex;
				intervalEnd = rowIndex + 1;
			}
		}
		if (intervalStart < intervalEnd) {
			intervals.add(new DoubleInt(intervalStart, intervalEnd));
		}
		return intervals;
	}

	private IoList<MetadataRow> checkOutRows() {
		return this.rowsReference.checkOut();
	}

	private MetadataColumn<?> keyColumn(List<? extends MetadataColumn<?>> columns) {
		for (MetadataColumn<?> column : columns) {
			if (column.constraint() == KEY) {
				return column;
			}
		}
		return null;
	}


	// METADATATABLEMODEL

	@SuppressWarnings("serial")
	public MetadataTableModel metadataTableModel() {
		// A live view over this table's fields. It reflects later changes without being rebuilt.
		return new MetadataTableModel() {
			@Override
			public int getColumnCount() {
				return columnIds.size();
			}
			@Override
			public String getColumnName(int col) {
				return column(col).name();
			}
			@Override
			public String getColumnDescription(int col) {
				return column(col).description();
			}
			@Override
			public Class<?> getColumnClass(int col) {
				return column(col).type().asClass();
			}
			@Override
			public boolean containsSecondaryData(int col) {
				return false;
			}
			@Override
			public String getHeaderText() {
				return "Metadata";
			}
			@Override
			public int getRowCount() {
				return rowIds.length;
			}
			@Override
			public Object getValueAt(int row, int col) {
				// Row and column indexes are positions in rowIds and columnIds, not IDs.
				return checkOutRows().get(row).valueAt(column(col));
			}

			@Override
			public long toRowId(int row) {
				return rowIds[row];
			}

			private MetadataColumn<?> column(int col) {
				return columnMap.get(columnIds.get(col));
			}

			@Override
			public int getKeyColumn() {
				// Returns -1 when there is no key column, since indexOf finds no null ID.
				return columnIds.indexOf(keyColumnId);
			}
		};
	}

	// BOUND METHOD OBJECTS

	private final class AddRowsEdit extends ClcUndoableEdit {

		private static final long serialVersionUID = 1L;

		private final Map<Long, MetadataRow> addition;

		/**
		 * @param addition
		 *            Key is row Id, value is corresponding added row
		 */
		public AddRowsEdit(Map<Long, MetadataRow> addition) {
			super(MetadataTableObjectImpl.this);
			this.addition = addition;
		}

		/**
		 * Re-adds the rows under their original IDs, keeping rowIds sorted.
		 */
		protected void performRedo() throws CannotRedoException {
			addRows(addition);
		}

		protected void performUndo() throws CannotUndoException {
			removeRows(this.addition);
		}
	}

	/**
	 * Key of the removal map is row ID, value is removed row.
	 */
	private final class RemoveRowsEdit extends ClcUndoableEdit {

		private static final long serialVersionUID = 1L;

		private final Map<Long, MetadataRow> removal;

		public RemoveRowsEdit(Map<Long, MetadataRow> removal) {
			super(MetadataTableObjectImpl.this);
			this.removal = removal;
		}

		protected void performRedo() throws CannotRedoException {
			removeRows(this.removal);
		}

		protected void performUndo() throws CannotUndoException {
			// Reinserts the removed rows at their former positions by ID.
			addRows(this.removal);
		}
	}

	private final class UpdateRowsEdit extends ClcUndoableEdit {

		private static final long serialVersionUID = 1L;

		private final Map<Long, MetadataRow> oldRows;
		private final Map<Long, MetadataRow> newRows;

		/**
		 * @param oldRows
		 *            key is row ID, value is old value
		 * @param newRows
		 *            key is row ID, value is new value
		 */
		public UpdateRowsEdit(Map<Long, MetadataRow> oldRows, Map<Long, MetadataRow> newRows) {
			super(MetadataTableObjectImpl.this);
			this.oldRows = oldRows;
			this.newRows = newRows;
		}

		protected void performRedo() throws CannotRedoException {
			replaceRows(newRows);
		}

		protected void performUndo() throws CannotUndoException {
			replaceRows(oldRows);
		}
	}

	private final class AddColumnsEdit extends ClcUndoableEdit {

		private static final long serialVersionUID = 1L;

		private final int insertionPoint;
		private final Map<String, MetadataColumn<?>> addition;
		private final MetadataColumn<?> newKeyColumn;

		public AddColumnsEdit(int insertionPoint, Map<String, MetadataColumn<?>> addition, MetadataColumn<?> newKeyColumn) {
			super(MetadataTableObjectImpl.this);
			this.insertionPoint = insertionPoint;
			this.addition = addition;
			this.newKeyColumn = newKeyColumn;
		}

		protected void performRedo() throws CannotRedoException {
			addColumns(this.insertionPoint, this.addition, this.newKeyColumn, null);
		}

		protected void performUndo() throws CannotUndoException {
			removeColumns(this.addition);
		}
	}

	private final class RemoveColumnEdit extends ClcUndoableEdit {

		private static final long serialVersionUID = 1L;

		private final int deletionPoint;
		private final MetadataColumn<?> column;
		private final List<MetadataRow> deletedValues;

		public RemoveColumnEdit(int insertionPoint, MetadataColumn<?> column, List<MetadataRow> values) {
			super(MetadataTableObjectImpl.this);
			this.deletionPoint = insertionPoint;
			this.column = column;
			this.deletedValues = values;
		}

		protected void performRedo() throws CannotRedoException {
			removeColumns(Collections.singletonMap(this.column.id(), this.column));
		}

		protected void performUndo() throws CannotUndoException {
			// A restored key column gets its key column designation back.
			addColumns(this.deletionPoint, Collections.singletonMap(this.column.id(), this.column),
					this.column.constraint() == KEY ? this.column : null, this.deletedValues);
		}
	}

	/**
	 * Replaces column {@code newColumn.id()} with {@code newColumn}.
	 */
	private final class UpdateColumnEdit extends ClcUndoableEdit {

		private static final long serialVersionUID = 1L;

		private final MetadataColumn<?> oldColumn;
		private final String oldKeyColumnId;
		private final Map<Object, Long> oldKeyColumnIndex;
		private final MetadataColumn<?> newColumn;
		private final String newKeyColumnId;
		private final Map<Object, Long> newKeyColumnIndex;
		private final List<Object> newValues;
		private final List<Object> oldValues;

		public UpdateColumnEdit(MetadataColumn<?> newColumn, String newKeyColumnId, Map<Object, Long> newKeyColumnIndex, List<Object> newValues) {
			super(MetadataTableObjectImpl.this);

			// Captures the state before the update. The caller must build this edit before
			// changing the table.
			this.oldColumn = column(newColumn.id());
			this.oldKeyColumnId = MetadataTableObjectImpl.this.keyColumnId;
			this.oldKeyColumnIndex = MetadataTableObjectImpl.this.keyColumnIndex;

			this.newColumn = newColumn;
			this.newKeyColumnId = newKeyColumnId;
			this.newKeyColumnIndex = newKeyColumnIndex;
			this.newValues = newValues;
			// One old value per row, in row order. replaceColumn writes them back by index on
			// undo.
			IoList<MetadataRow> rows = MetadataTableObjectImpl.this.rowsReference.checkOut();
			this.oldValues = new ArrayList<>(rows.size());
			for (MetadataRow row : rows) {
				oldValues.add(row.valueAt(this.oldColumn));
			}
		}

		protected void performRedo() throws CannotRedoException {
			replaceColumn(this.newColumn, this.newKeyColumnId, this.newKeyColumnIndex, this.newValues);
		}

		protected void performUndo() throws CannotUndoException {
			replaceColumn(this.oldColumn, this.oldKeyColumnId, this.oldKeyColumnIndex, this.oldValues);
		}
	}

	private static final class RowsLazyReference extends LazyReference<IoList<MetadataRow>> {

		private static final long serialVersionUID = 1L;

		RowsLazyReference(LazyReferenceUser user, String uniqueId) {
			super(user, uniqueId);
		}

		RowsLazyReference(LazyReferenceUser user, String uniqueId, int id) {
			super(user, uniqueId);
			this.setId(id);
		}

		@Override
		protected IoList<MetadataRow> createObject() {
			return new DefaultIoList<MetadataRow>(1000);
		}
	}
	
	/**
	 * Pairs one external reference with the ID and key column text of the row it came from.
	 * Everything else is delegated.
	 */
	private static class MetadataRowExternalReferenceImpl implements MetadataRowExternalReference {
		
		private final MetadataExternalReference externalRow;
		private final long rowId;
		private final String keyColumnData;
		
		public MetadataRowExternalReferenceImpl(MetadataExternalReference externalRow, long rowId, String keyColumnData) {
			this.externalRow = externalRow;
			this.rowId = rowId;
			this.keyColumnData = keyColumnData;
		}
		
		@Override
		public long getRowId() {
			return this.rowId;
		}

		@Override
		public String getKeyColumnData() {
			return this.keyColumnData;
		}
		
		@Override
		public String getUrl() {
			return this.externalRow.getUrl();
		}

		@Override
		public String getName() {
			return this.externalRow.getName();
		}

		@Override
		public String getRole() {
			return this.externalRow.getRole();
		}

		@Override
		public String[] getRelativePath() {
			return this.externalRow.getRelativePath();
		}
		
	}


	// SERIALIZATION

	public static final Replacer<?> REPLACER = new AbstractReplacer<MetadataTableObjectValue>(MetadataTableObjectImpl.class, MetadataTableObjectValue.class) {
		@Override
		public Replaceable getReplacementFor(MetadataTableObjectValue value) {
			// Built through the constructor rather than newInstance, because restoreState sets the
			// row reference from the stored IDs.
			MetadataTableObjectImpl replacement = new MetadataTableObjectImpl();
			replacement.restoreState(value);
			return replacement;
		}

		@Override
		public int getTypeVersion() {
			return 1;
		}
	};


	// REPLACEABLE IMPLEMENTATION

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void restoreState(Object o) {
		MetadataTableObjectValue value = (MetadataTableObjectValue) o;
		super.restoreStateClcObject(value);
		this.columnIds = (List) value.columnIds;
		this.columnMap = (Map) value.columnMap;
		// Reconnects to the stored rows through the saved reference IDs instead of creating new
		// storage.
		this.rowsReference = new RowsLazyReference(this, value.rowsLazyRefUniqueId, value.rowsLazyRefId);
		this.rowIds = (long[]) value.rowIds;
		this.nextRowId = value.nextRowId;
		this.keyColumnId = value.keyColumnId;
		this.keyColumnIndex = (Map) value.keyColumnIndex;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		MetadataTableObjectValue value = new MetadataTableObjectValue();
		super.writeReplaceClcObject(value);

		// The collections are assigned directly, not copied.
		value.columnIds = this.columnIds;
		value.columnMap = this.columnMap;
		value.rowsLazyRefId = this.rowsReference.getId();
		value.rowsLazyRefUniqueId = this.rowsReference.getUniqueId();
		value.rowIds = this.rowIds;
		value.nextRowId = this.nextRowId;
		value.keyColumnId = this.keyColumnId;
		value.keyColumnIndex = this.keyColumnIndex;

		return value;
	}


	// TABLE MODEL

	@Override
	public ClcTableModel getTableModel() {
		return metadataTableModel();
	}

}
