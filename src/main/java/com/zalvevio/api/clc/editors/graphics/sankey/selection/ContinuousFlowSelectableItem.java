/*
 * Wraps a continuous-flow key as a selectable SankeyPlot item, taking its equality, hash code and
 * text from the key, so that items built from equal keys act as one entry in sets and maps.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.selection;

import java.util.Objects;

/**
 * A selectable continuous flow of a SankeyPlot diagram; items of equal keys are equal.
 */
public class ContinuousFlowSelectableItem implements SankeyPlotSelectableItem {
    private final ContinuousFlowSelectionKey key;

    public ContinuousFlowSelectableItem(ContinuousFlowSelectionKey key) {
        this.key = key;
    }

    public ContinuousFlowSelectionKey getKey() {
        return key;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public boolean equals(Object obj) {
        // Only another item of this exact kind can match; two null keys count as equal here.
        if (obj instanceof ContinuousFlowSelectableItem that) {
            return Objects.equals(this.key, that.key);
        }
        return false;
    }

    @Override
    public String toString() {
        return String.valueOf(key);
    }
}
