/*
 * Receives a no-argument notice that the Sankey plot selection changed.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.selection;

public interface SankeyPlotSelectionListener {
    void onSelectionChanged();

}
