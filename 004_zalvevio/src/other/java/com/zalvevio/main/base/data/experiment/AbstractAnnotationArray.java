/*
 * Holds a fixed row count and a lazily loaded map from annotation column enums to string columns
 * of that length. All column changes go through replaceColumn. It checks the length, rewrites the
 * map by checking it out and back in, and keeps the cached enum order list in step once that list
 * exists. It then posts an undo edit, fires a change event and marks the array dirty.
 * ColumnChangeEdit swaps the stored column back in through the same method. Serialization writes
 * the reference ids and row count into a value object, and restoreState rebuilds the reference
 * from them.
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
     * Every column stored must have exactly this many entries, which checkColumn enforces.
     */
    private int rowCount;
    /**
     * The map is read with checkOut, and a changed map must be handed back with checkIn so the
     * change is kept.
     */
    private LazyReference<Map<AnnotationColumnEnum, Column<String>>> columnsMapLazyReference;

    /**
     * This shouldn't be persisted.
     */
    private transient List<AnnotationColumnEnum> enumList;
    /**
     * This shouldn't be persisted.
     */
    private transient List<AnnotationColumnEnum> enumListPublic;

    protected AbstractAnnotationArray(int rowCount) {
        super();
        // A fresh reference with a new unique id; its createObject supplies a new CustomColumnsMap
        // as the initial contents.
        columnsMapLazyReference = new ColumnsMapLazyReference();
        this.rowCount = rowCount;
    }

    @Override
    public ClcTableModel getTableModel() {
        return new AnnotationArrayTableModel(this);
    }

    @Override
    public String getTypeName() {
        return "Annotation element";
    }

    private final class ColumnsMapLazyReference extends LazyReference<Map<AnnotationColumnEnum, Column<String>>> {

        private static final long serialVersionUID = -2813511051066275772L;

        ColumnsMapLazyReference() {
            super(AbstractAnnotationArray.this, getNewUniqueId());
        }

        /**
         * Used when restoring, so the reference points at the stored map again instead of getting
         * a new id.
         */
        ColumnsMapLazyReference(String uniqueId, int id) {
            super(AbstractAnnotationArray.this, uniqueId);
            setId(id);
        }

        @Override
        protected Map<AnnotationColumnEnum, Column<String>> createObject() {
            return new CustomColumnsMap<>();
        }
    }

    /**
     * Adds the column, or replaces the one under the same enum; index -1 appends a new enum to the
     * end of the order list.
     */
    public final void putColumn(AnnotationColumnEnum ace, Column<String> column) {
        replaceColumn(ace, column, -1, shouldUndo());
    }

    /**
     * Does nothing when no column is stored under the enum.
     */
    public final void removeColumn(AnnotationColumnEnum ace) {
        replaceColumn(ace, null, -1, shouldUndo());
    }

    /**
     * Returns a copy of the column that was stored, taken only when notifyUndo is set; otherwise
     * it returns null.
     */
    private Column<String> replaceColumn(AnnotationColumnEnum ace, Column<String> column, int index, boolean notifyUndo) {
        // Throws before anything is touched, so a wrong-length column leaves map, order list and
        // undo history unchanged.
        checkColumn(column);

        Map<AnnotationColumnEnum, Column<String>> columnsMap = columnsMapLazyReference.checkOut();
        Column<String> oldColumn = getColumn(ace);
        // Removing an absent column posts no edit, fires no event and leaves the array clean.
        if (column == null && oldColumn == null) {
            return null;
        }

        // The copy must be taken before the map is changed, because after the removal the old
        // column is gone.
        Column<String> previousColumn = notifyUndo ? ExperimentFactoryImpl.copyColumn(oldColumn) : null;

        columnsMap.remove(ace);
        if (column != null) {
            // The column is stored wrapped as a lazy column bound to this map's reference, not as
            // the instance passed in.
            columnsMap.put(ace, ExperimentFactoryImpl.asLazyColumn(columnsMapLazyReference, column));
        }

        columnsMapLazyReference.checkIn(columnsMap);

        // only set when a column is removed from the enum list; the undo edit re-inserts it there
        int removedIndex = -1;
        // Until getColumnEnums has built the order list it stays null, and it is later built from
        // the map's keys, so there is nothing to keep in step here.
        if (enumList != null) {
            if (oldColumn == null) {
                if (column != null) {
                    // A non-negative index comes from an undo. For example, with order [A, B, C],
                    // removing B records index 1, and undoing re-inserts B at 1, giving [A, B, C]
                    // again.
                    if (0 <= index) {
                        enumList.add(index, ace);
                    } else {
                        enumList.add(ace);
                    }
                }
            } else { // oldColumn != null
                if (column == null) {// remove
                    removedIndex = enumList.indexOf(ace);
                    enumList.remove(removedIndex);
                }
                // (column != null) <=> replace
                // add is already covered above
            }
        }

        // The edit records the copy and the removed position, which is -1 unless a column was
        // removed from a built order list.
        postEdit(new ColumnChangeEdit(ace, previousColumn, removedIndex));
        fireEvent(new AnnotationArrayChangedEvent(this));

        setDirty(true);
        return previousColumn;
    }

    /**
     * A null column means removal and always passes.
     */
    private void checkColumn(Column<?> column) {
        if (column != null && column.getLength() != rowCount) {
            throw new IllegalArgumentException("Wrong length of column " + column + ". Was " + column.getLength() + ", expected " + rowCount + ".");
        }
    }

    /**
     * Undo and redo are the same swap: the held column is put back and a copy of the current one
     * is held for the next call.
     */
    private final class ColumnChangeEdit extends ClcUndoableEdit {

        private static final long serialVersionUID = -2635088841346792307L;
        private final AnnotationColumnEnum columnEnum;
        private Column<String> previousColumn;
        private final int columnIndex;

        public ColumnChangeEdit(AnnotationColumnEnum columnEnum, Column<String> previousColumn, int columnIndex) {
            super(AbstractAnnotationArray.this);
            this.columnEnum = columnEnum;
            this.previousColumn = previousColumn;
            this.columnIndex = columnIndex;
        }

        protected void performRedo() {
            Column<String> newPreviousColumn = replaceColumn(columnEnum, previousColumn, columnIndex, true);
            // Once replaceColumn has stored it, the held column is cleaned up if it supports that,
            // and the returned copy takes its place.
            if (previousColumn instanceof Cleanupable) {
                ((Cleanupable) previousColumn).cleanup();
            }
            previousColumn = newPreviousColumn;
        }

        protected void performUndo() {
            performRedo();
        }

        /**
         * Releases the held copy when the edit can no longer be undone or redone.
         */
        @Override
        public void die() {
            super.die();
            if (previousColumn instanceof Cleanupable) {
                ((Cleanupable) previousColumn).cleanup();
                previousColumn = null;
            }
        }
    }

    /**
     * Returns null when no column is stored under the enum.
     */
    public Column<String> getColumn(AnnotationColumnEnum ace) {
        Map<AnnotationColumnEnum, Column<String>> columnsMap = columnsMapLazyReference.checkOut();
        return columnsMap.get(ace);
    }

    /**
     * On the first call, the order list is built from the map's key order. The returned
     * unmodifiable view reflects later changes made by replaceColumn.
     */
    @Override
    public List<AnnotationColumnEnum> getColumnEnums() {
        if (enumList == null) {
            Map<AnnotationColumnEnum, Column<String>> columnsMap = columnsMapLazyReference.checkOut();
            enumList = new ArrayList<AnnotationColumnEnum>(columnsMap.keySet());
            enumListPublic = Collections.unmodifiableList(enumList);
        }
        return enumListPublic;
    }

    /**
     * A read-only view over the checked-out map.
     */
    public Map<AnnotationColumnEnum, Column<String>> getColumns() {
        return Collections.unmodifiableMap(columnsMapLazyReference.checkOut());
    }

    public int getRowCount() {
        return rowCount;
    }

    @Override
    public List<LazyReference<?>> getLazyChildren() {
        return Collections.<LazyReference<?>>singletonList(columnsMapLazyReference);
    }

    /**
     * Copies each column into wo's map with copyColumn, replacing entries under the same enums,
     * then checks wo's map back in.
     */
    protected void copyFieldsAbstractAnnotationArray(AbstractAnnotationArray wo) {
        super.copyFields(wo);

        Map<AnnotationColumnEnum, Column<String>> columnsMap = columnsMapLazyReference.checkOut();
        Map<AnnotationColumnEnum, Column<String>> woColumnsMap = wo.columnsMapLazyReference.checkOut();
        for (Map.Entry<AnnotationColumnEnum, Column<String>> entry : columnsMap.entrySet()) {
            Column<String> value = entry.getValue();
            woColumnsMap.put(entry.getKey(), ExperimentFactoryImpl.copyColumn(value));
        }
        wo.columnsMapLazyReference.checkIn(woColumnsMap);
    }

    /**
     * Leaves the reference null; restoreStateAbstractAnnotationArray must run before the columns
     * are used.
     */
    protected AbstractAnnotationArray() {
        super();
    }

    protected final void restoreStateAbstractAnnotationArray(AbstractAnnotationArrayValue obj) {
        // The reference is rebuilt from the stored unique id and id before the superclass state is
        // restored.
        columnsMapLazyReference = new ColumnsMapLazyReference(obj.columnsUniqueId, obj.columnsId);
        super.restoreStateClcObject(obj);
        rowCount = obj.rowCount;
    }

    protected final void writeReplaceAbstractAnnotationArray(AbstractAnnotationArrayValue obj) throws ObjectStreamException {
        super.writeReplaceClcObject(obj);
        obj.columnsUniqueId = columnsMapLazyReference.getUniqueId();
        obj.columnsId = columnsMapLazyReference.getId();
        obj.rowCount = rowCount;
    }
}
