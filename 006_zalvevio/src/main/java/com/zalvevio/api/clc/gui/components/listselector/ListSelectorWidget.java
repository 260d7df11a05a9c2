/*
 * Keeps a subclass's item list and selection in step with a ListSelectorField backed by a private
 * DefaultListSelectorModel. update pulls the subclass's available and selected items into the
 * selector model, and each change event from that model pushes the selection back through
 * setSelectedItems. A mute counter stops each direction from echoing into the other, and a
 * bulk-change counter defers pushes until the outermost bulk change ends.
 */
package com.zalvevio.api.clc.gui.components.listselector;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.MapperTools;
import com.zalvevio.api.clc.util.NonNegativeCount;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.ListModel;

public abstract class ListSelectorWidget<T> {

    private final NonNegativeCount muteCount = new NonNegativeCount();
    private final ListSelectorModel<T> selectorModel = new DefaultListSelectorModel<>(Collections.<T>emptyList());
    private final ListSelectorField<T> selectorField = new ListSelectorField<>(selectorModel, getDisplayMapper());

    private final NonNegativeCount inBulkChangeCount = new NonNegativeCount();
    private int updatedWhileInBulkCount = 0;

    public ListSelectorWidget() {
        selectorModel.addBulkChangeListener(new RecordListSelectorBulkChangeListener());
        selectorModel.addChangeListener(e -> updateToModel());
        // When a subclass returns true, the field switches to OK_CANCELLABLE, so the dialog edits
        // a commitable wrapper and the selector model receives the edits on OK.
        if (isSuspendUpdateToModelDuringDialog()) {
            selectorField.setUpdateMode(ListSelectorField.UpdateMode.OK_CANCELLABLE);
        }
    }

    public JComponent getComponent() {
        return selectorField;
    }

    protected abstract List<? extends T> getAvailableItems();

    protected abstract List<? extends T> getSelectedItems();

    protected abstract void setSelectedItems(List<? extends T> items);

    public void update() {
        updateFromModel();
    }

    private void updateFromModel() {
        // A call while muted is dropped, not queued; with the mute held, change events caused by
        // the setAvailableItems and setSelection calls below return early in updateToModel instead
        // of writing back.
        if (muteCount.isNotZero()) {
            return;
        }
        muteCount.increment();
        try {
            final List<? extends T> availableItems = getAvailableItems();
            final ListModel<T> availableItemsModel = selectorModel.getAvailableItems();
            // The setter is skipped when nothing differs, so an unchanged list causes no call into
            // the selector model.
            if (isDifferent(availableItems, availableItemsModel)) {
                selectorModel.setAvailableItems(availableItems);
            }
            final List<? extends T> selectedItems = getSelectedItems();
            final ListModel<T> selectedItemsModel = selectorModel.getSelectedItems();
            if (isDifferent(selectedItems, selectedItemsModel)) {
                selectorModel.setSelection(selectedItems);
            }
        } finally {
            muteCount.decrement();
        }
    }

    public void setEnabled(boolean enabled) {
        selectorField.setEnabled(enabled);
    }

    private boolean isDifferent(List<? extends T> newItems, ListModel<T> itemsModel) {
        // Compares size first, then element by element with equals in index order, so the same
        // items in a different order count as different.
        if (newItems.size() != itemsModel.getSize()) {
            return true;
        }
        for (int i = 0; i < newItems.size(); i++) {
            T item = newItems.get(i);
            T itemAtModel = itemsModel.getElementAt(i);
            if (!item.equals(itemAtModel)) {
                return true;
            }
        }
        return false;
    }

    private void updateToModel() {
        if (muteCount.isNotZero()) {
            return;
        }
        // During a bulk change the push is only recorded; onEndMultipleChanges replays it once.
        if (inBulkChangeCount.isNotZero()) {
            updatedWhileInBulkCount++;
            return;
        }
        muteCount.increment();
        try {
            final ListModel<T> selectedItemsInModel = selectorModel.getSelectedItems();
            // Collects the selected-items model into a List before handing it to the subclass.
            List<T> selectedItems = ListModelTools.asTypedList(selectedItemsInModel);
            setSelectedItems(selectedItems);
        } finally {
            muteCount.decrement();
        }
    }

    protected Mapper<T, String> getDisplayMapper() {
        return MapperTools.toStringMapper();
    }

    protected boolean isSuspendUpdateToModelDuringDialog() {
        // The default answer is false via the WhenFast variant; a subclass can return the WhenSlow
        // variant, which is true, to hold back updates until OK.
        return isSuspendUpdateToModelDuringDialogWhenFast();
    }

    public static boolean isSuspendUpdateToModelDuringDialogWhenSlow() {
        return true;
    }

    public static boolean isSuspendUpdateToModelDuringDialogWhenFast() {
        return false;
    }

    private class RecordListSelectorBulkChangeListener implements ListSelectorBulkChangeListener {

        @Override
        public void onBeginMultipleChanges() {
            inBulkChangeCount.increment();
            // Only the outermost begin clears the record, so nested bulk changes share one
            // counter; begin, begin, change, end, end yields a single push at the last end.
            if (inBulkChangeCount.isOne()) {
                updatedWhileInBulkCount = 0;
            }
        }

        @Override
        public void onEndMultipleChanges() {
            inBulkChangeCount.decrement();
            if (inBulkChangeCount.isZero() && updatedWhileInBulkCount > 0) {
                updateToModel();
            }
        }

    }

}
