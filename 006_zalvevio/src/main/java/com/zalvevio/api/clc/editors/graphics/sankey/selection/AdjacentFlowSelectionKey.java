/*
 * Identifies a flow between two adjacent stack elements by the pair of elements at its ends, so
 * the same flow found on separate mouse hits compares equal and hashes the same in selection
 * collections. Both equality and hashing take the elements in order, so a key with left and right
 * swapped is a different key.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.selection;

import com.zalvevio.api.clc.graphics.sankey.AdjacentFlowDefinition;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;

import java.util.Objects;

/**
 * A key representing an adjacent flow, to be used in equality and hashing.
 */
public class AdjacentFlowSelectionKey {
    private final SankeyPlotElement leftElement;
    private final SankeyPlotElement rightElement;

    public AdjacentFlowSelectionKey(AdjacentFlowDefinition flow, SankeyPlotAccessor accessor) {
        // Resolves the flow's stack and element indices into element objects through the accessor,
        // so the key holds elements rather than positions.
        this(accessor.getElement(flow.getLeftStackIndex(), flow.getLeftElementIndex()),
            accessor.getElement(flow.getRightStackIndex(), flow.getRightElementIndex()));
    }

    public AdjacentFlowSelectionKey(SankeyPlotElement leftElement, SankeyPlotElement rightElement) {
        this.leftElement = leftElement;
        this.rightElement = rightElement;
    }

    public SankeyPlotElement getLeftElement() {
        return leftElement;
    }

    public SankeyPlotElement getRightElement() {
        return rightElement;
    }

    @Override
    public int hashCode() {
        return Objects.hash(leftElement, rightElement);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AdjacentFlowSelectionKey that) {
            // Calls equals on this key's own elements, so a null element throws
            // NullPointerException here, while Objects.hash accepts nulls.
            return this.leftElement.equals(that.leftElement) && this.rightElement.equals(that.rightElement);
        }
        return false;
    }

    @Override
    public String toString() {
        return leftElement + " - " + rightElement;
    }
}
