/*
 * Immutable event passed to selection listeners, carrying only whether the new selection replaces
 * the old one or adds to it.
 */
package com.zalvevio.api.clc.editors.graphics.selection;

public class PlotAreaSelectionChangedEvent {
    private final PlotAreaExistingSelectionMode existingSelectionMode;

    public PlotAreaSelectionChangedEvent(PlotAreaExistingSelectionMode existingSelectionMode) {
        this.existingSelectionMode = existingSelectionMode;
    }

    public PlotAreaExistingSelectionMode getExistingSelectionMode() {
        return existingSelectionMode;
    }
}
