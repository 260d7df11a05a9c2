/*
 * Wraps an adjacent-flow key as a selectable SankeyPlot item, taking its equality, hash code and
 * text from the key, so that items built from equal keys act as one entry in sets and maps.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.selection;

import java.util.Objects;

/**
 * A selectable adjacent flow of a SankeyPlot diagram; items of equal keys are equal.
 */
public class AdjacentFlowSelectableItem implements SankeyPlotSelectableItem {
    private final AdjacentFlowSelectionKey key;

    public AdjacentFlowSelectableItem(AdjacentFlowSelectionKey key) {
        this.key = key;
    }

    public AdjacentFlowSelectionKey getKey() {
        return key;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public boolean equals(Object obj) {
        // Only another item of this exact kind can match; two null keys count as equal.
        if (obj instanceof AdjacentFlowSelectableItem that) {
            return Objects.equals(this.key, that.key);
        }
        return false;
    }

    @Override
    public String toString() {
        return String.valueOf(key);
    }
}
