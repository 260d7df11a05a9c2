package com.zalvevio.api.clc.gui.components.listselector;

import com.zalvevio.api.base.math.permutation.Permutation;

import java.util.Collection;

import javax.swing.ListModel;
import javax.swing.event.ChangeListener;

/**
 * An ordered selection taken from a list of available items, with both lists, and the items not
 * selected, exposed as Swing ListModels.
 */
public interface ListSelectorModel<T> {

    void setAvailableItems(Collection<? extends T> items);

    void setSelection(Collection<? extends T> items);

    ListModel<T> getAvailableItems();

    ListModel<T> getSelectedItems();

    /**
     * Get the model of items that are not selected.
     *
     * @return Unselected elements, in same order as they had in available list.
     */
    ListModel<T> getUnselectedItems();

    /**
     * By default the bulk-change methods and bulk-listener registration do nothing, so bulk
     * listeners on a model that keeps these defaults are never called.
     */
    public default void beginMultipleChanges() {
    }

    public default void endMultipleChanges() {
    }

    public void select(int startIndex, int endIndex);

    public void deselect(int startIndex, int endIndex);

    /**
     * Permute the selected elements.
     *
     * @param permutation
     */
    public void permuteSelected(Permutation permutation);

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);

    public default void addBulkChangeListener(ListSelectorBulkChangeListener listener) {
    }

    public default void removeBulkChangeListener(ListSelectorBulkChangeListener listener) {
    }
}
