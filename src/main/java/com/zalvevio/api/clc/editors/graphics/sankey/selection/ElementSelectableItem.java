/*
 * Wraps a SankeyPlot element as a selectable item, taking its equality, hash code and text from
 * the element, so that items built from equal elements act as one entry in sets and maps.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.selection;

import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;

import java.util.Objects;

/**
 * A selectable element of a SankeyPlot diagram; items of equal elements are equal.
 */
public class ElementSelectableItem implements SankeyPlotSelectableItem {
    private final SankeyPlotElement element;

    public ElementSelectableItem(SankeyPlotElement element) {
        this.element = element;
    }

    public SankeyPlotElement getElement() {
        return element;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(element);
    }

    @Override
    public boolean equals(Object obj) {
        // Only another element item can match; two items holding a null element count as equal.
        if (obj instanceof ElementSelectableItem that) {
            return Objects.equals(this.element, that.element);
        }
        return false;
    }

    @Override
    public String toString() {
        return String.valueOf(element);
    }
}
