package com.zalvevio.api.clc.editors.graphics.selection;

/**
 * When a new selection is made, this determines what to do if there is an existing selection.
 */
public enum PlotAreaExistingSelectionMode {
    /**
     * APPEND is chosen when Control or Command is held; CLEAR otherwise.
     */
    CLEAR, APPEND
}
