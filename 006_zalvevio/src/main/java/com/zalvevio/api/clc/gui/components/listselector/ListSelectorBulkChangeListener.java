package com.zalvevio.api.clc.gui.components.listselector;

/**
 * Listener that can get notified when a bulk change have been performed. Useful for detecting when the selection has
 * changed via a {@link ListSelectorModel#setAvailableItems(java.util.Collection)}, and not fire spurious update events
 * during this phase.
 */
public interface ListSelectorBulkChangeListener {

    /**
     * This method will be called prior to update of the available items (or selection).
     * <p>
     * If {@code onBeginMultipleChanges} is called, then {@link #onEndMultipleChanges()} will always be called (even in
     * case of exceptions).
     */
    public void onBeginMultipleChanges();

    /**
     * This method will be called after update of the available items has been performed.
     * <p>
     * If {@code onBeginMultipleChanges} is called, then {@link #onEndMultipleChanges()} will always be called (even in
     * case of exceptions).
     */
    public void onEndMultipleChanges();
}
