/*
 * Called by PlotAreaSelection when a selection is finished or cleared, and for each added point.
 */
package com.zalvevio.api.clc.editors.graphics.selection;

public interface PlotAreaSelectionListener {
    void onSelectionChanged(PlotAreaSelectionChangedEvent event);

    void onInProgressSelectionChanged();
}
