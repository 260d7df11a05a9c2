/*
 * Callback with no arguments, run whenever a heat map selection changes.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

public interface HeatMapSelectionListener {
    void onSelectionChanged();
}
