/*
 * Base for annotation arrays: a fixed row count plus string columns keyed by AnnotationColumnEnum,
 * kept in a map reached through a lazy reference that is checked out to read and checked in after
 * changes. Every column addition and removal goes through replaceColumn, which checks the length,
 * stores a clone, keeps a cached column order in step, posts an undo edit, fires a change event
 * and marks the object dirty. Undo and redo are the same swap. Serialization saves the lazy
 * reference ids and row count into a value object, and restore rebuilds the reference from them.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;
import com.zalvevio.api.main.base.data.experiment.AnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.event.AnnotationArrayChangedEvent;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.AbstractAnnotationArrayValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

abstract class AbstractAnnotationArray extends AbstractClcObject implements AnnotationArray, Replaceable, LazyReferenceUser, Tabular {

	private static final long serialVersionUID = -8248014365534832850L;

	/**
	 * replaceColumn and the copy method check the map back in after changing it; reads only check
	 * it out.
	 */
	private LazyReference<Map<AnnotationColumnEnum, Column<String>>> columnsMapLazyReference;

	/**
	 * Every stored column must have exactly this many values, as checkColumn enforces.
	 */
	private int rowCount;

	protected AbstractAnnotationArray(int rowCount) {
		super();
		// A new object gets a fresh unique id; the restore path instead reuses the saved ids.
		this.columnsMapLazyReference = new ColumnsMapLazyReference();
		this.rowCount = rowCount;
	}

	@Override
	public ClcTableModel getTableModel() {
		return new AbstractAnnotationArrayBaseTableModel(this);
	}

	@Override
	public String getTypeName() {
		return "Annotation element";
	}

	private final class ColumnsMapLazyReference extends LazyReference<Map<AnnotationColumnEnum, Column<String>>> {
		
		private static final long serialVersionUID = -2813511051066275772L;

		ColumnsMapLazyReference() {
			super(AbstractAnnotationArray.this, LazyReference.getNewUniqueId());
		}

		ColumnsMapLazyReference(String uniqueId, int id) {
			super(AbstractAnnotationArray.this, uniqueId);
			setId(id);
		}

		@Override
		protected Map<AnnotationColumnEnum, Column<String>> createObject() {
			return new CustomColumnsMap<AnnotationColumnEnum, Column<String>>();
		}
	}

	/**
	 * Index -1 means the column is appended at the end of the column order.
	 */
	public final void putColumn(AnnotationColumnEnum columnEnum, Column<String> column) {
		replaceColumn(columnEnum, column, -1, shouldUndo());
	}

	public final void removeColumn(AnnotationColumnEnum columnEnum) {
		replaceColumn(columnEnum, null, -1, shouldUndo());
	}

	/**
	 * Sets, or with a null newColumn removes, the column for columnEnum, and returns a detached
	 * clone of the previous column when createUndoObject is true, otherwise null.
	 */
	private Column<String> replaceColumn(AnnotationColumnEnum columnEnum, Column<String> newColumn, int indexForNewColumn, boolean createUndoObject) {
		checkColumn(newColumn);
		Map<AnnotationColumnEnum, Column<String>> columns = columnsMapLazyReference.checkOut();
		Column<String> oldColumn = getColumn(columnEnum);
		// Removing an absent column does nothing: no edit, event or dirty flag.
		if (oldColumn == null && newColumn == null) return null;
		// The previous column is cloned before removal so the undo edit can put it back.
		Column<String> oldColumnClone = createUndoObject ? ExperimentFactoryImpl.createDetachedClone(oldColumn) : null;
		columns.remove(columnEnum);
		// The map holds a clone attached to this lazy reference rather than the caller's column
		// object.
		if (newColumn != null ) columns.put(columnEnum, ExperimentFactoryImpl.createAttachedClone(columnsMapLazyReference, newColumn));
		columnsMapLazyReference.checkIn(columns);
		int oldColumnIndex = -1;
		// enumList exists only once getColumnEnums has built it, so it is patched only then;
		// replacing an existing column with another keeps its position.
		if (enumList != null) {
			if (oldColumn==null) {
				if (0<=indexForNewColumn) enumList.add(indexForNewColumn, columnEnum);
				else enumList.add(columnEnum);
				
			} else if (newColumn==null) {
				// The removed column's position is recorded so undo can reinsert it there, e.g.
				// removing the second of three columns records 1.
				oldColumnIndex = enumList.indexOf(columnEnum);
				enumList.remove(oldColumnIndex);
			}
		}
		postEdit(new ColumnEdit(columnEnum, oldColumnClone, oldColumnIndex));
		fireEvent(new AnnotationArrayChangedEvent(this));
		setDirty(true);
		return oldColumnClone;
	}

	private void checkColumn(Column<?> column) {
		// A null column means removal and is not checked; e.g. a column of length 9 with rowCount
		// 10 throws.
		if (column != null && column.getLength() != rowCount) throw new IllegalArgumentException("Wrong length of column " + column + ". Was " + column.getLength() + ", expected " + rowCount + ".");
	}

	/**
	 * Swaps the saved previous column back in and keeps the column it displaces for the next swap,
	 * so repeated undo and redo alternate the two states.
	 */
	private final class ColumnEdit extends ClcUndoableEdit {

		private static final long serialVersionUID = -2635088841346792307L;

		private final AnnotationColumnEnum columnEnum;

		private final int oldColumnIndex;

		private Column<String> oldColumnClone;

		public ColumnEdit(AnnotationColumnEnum columnEnum, Column<String> oldColumnClone, int oldColumnIndex) {
			super(AbstractAnnotationArray.this);
			this.columnEnum = columnEnum;
			this.oldColumnClone = oldColumnClone;
			this.oldColumnIndex = oldColumnIndex;
		}

		@Override
		protected void performRedo() {
			// Puts the saved column back at its recorded position (appending when -1) and saves
			// the column it replaces.
			Column<String> old = replaceColumn(columnEnum, oldColumnClone, oldColumnIndex, true);
			// replaceColumn stored its own clone of the saved column, so the saved copy is cleaned
			// up before being overwritten.
			if (oldColumnClone instanceof Cleanupable) ((Cleanupable)oldColumnClone).cleanup();
			oldColumnClone = old;
		}

		@Override
		protected void performUndo() {
			// Undo is the same operation as redo because each is a swap.
			performRedo();
		}
		
		@Override
		public void die() {
			super.die();
			// Releases the saved clone when the edit is discarded.
			if (oldColumnClone instanceof Cleanupable) {
				((Cleanupable)oldColumnClone).cleanup();
				oldColumnClone = null;
			}
		}
	}

	public Column<String> getColumn(AnnotationColumnEnum column) {
		// Returns null when no column is stored for the enum.
		return columnsMapLazyReference.checkOut().get(column);
	}

	/**
	 * Cached column order, built on the first getColumnEnums call and kept in step by
	 * replaceColumn; transient, so after deserialization it is rebuilt from the map keys.
	 */
	private transient List<AnnotationColumnEnum> enumList;
	private transient List<AnnotationColumnEnum> enumListPublic;

	@Override
	public List<AnnotationColumnEnum> getColumnEnums() {
		if (enumList == null) {
			// The initial order is the key iteration order of the column map.
			enumList = new ArrayList<AnnotationColumnEnum>(columnsMapLazyReference.checkOut().keySet());
			enumListPublic = Collections.unmodifiableList(enumList);
		}
		return enumListPublic;
	}

	public Map<AnnotationColumnEnum, Column<String>> getColumns() {
		return Collections.unmodifiableMap(columnsMapLazyReference.checkOut());
	}

	public int getRowCount() {
		return rowCount;
	}

	@Override
	public List<LazyReference<?>> getLazyChildren() {
		return Collections.<LazyReference<?>> singletonList(columnsMapLazyReference);
	}

	/**
	 * Copies every column into the result's map as a detached clone, then checks the result map
	 * in.
	 */
	protected void copyFieldsAbstractAnnotationArray(AbstractAnnotationArray result) {
		super.copyFields(result);
		Map<AnnotationColumnEnum, Column<String>> columns = this.columnsMapLazyReference.checkOut();
		Map<AnnotationColumnEnum, Column<String>> resultColumns = result.columnsMapLazyReference.checkOut();
		for (Map.Entry<AnnotationColumnEnum, Column<String>> entry : columns.entrySet()) {
			Column<String> column = entry.getValue();
			resultColumns.put(entry.getKey(), ExperimentFactoryImpl.createDetachedClone(column));
		}
		result.columnsMapLazyReference.checkIn(resultColumns);
	}

	/**
	 * For subclasses to be able to invoke
	 */
	protected AbstractAnnotationArray() {
	}

	protected final void restoreStateAbstractAnnotationArray(AbstractAnnotationArrayValue value) {
		// The reference is rebuilt from the ids saved by writeReplaceAbstractAnnotationArray
		// before the base state is restored.
		columnsMapLazyReference = new ColumnsMapLazyReference(value.columnsUniqueId, value.columnsId);
		super.restoreStateClcObject(value);
		rowCount = value.rowCount;
	}

	protected final void writeReplaceAbstractAnnotationArray(AbstractAnnotationArrayValue value) throws ObjectStreamException {
		super.writeReplaceClcObject(value);
		// Saving these ids lets restore reconnect to the same stored column map.
		value.columnsUniqueId = columnsMapLazyReference.getUniqueId();
		value.columnsId = columnsMapLazyReference.getId();
		value.rowCount = rowCount;
	}
}
