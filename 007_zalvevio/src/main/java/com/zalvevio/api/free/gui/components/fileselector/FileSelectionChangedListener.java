package com.zalvevio.api.free.gui.components.fileselector;

/**
 * The listener may be triggered when the selection is different
 * from the last time. This has nothing to do with validity or user-acceptance
 * of the selection though.
 */
public interface FileSelectionChangedListener {
    /**
     * Takes no arguments. Read the new selection from the FileSelector the listener was added to.
     */
    void selectionChanged();
}
