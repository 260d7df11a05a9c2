/*
 * Identifies one segment of a continuous flow by three elements: the element where the flow
 * starts, and the left and right ends of the segment. Keys built for the same segment from
 * separate hits compare equal and share a hash, so they can serve as selection identities. Order
 * matters, and all three elements must match.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.selection;

import com.zalvevio.api.clc.graphics.sankey.ContinuousFlowSegmentDefinition;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;

import java.util.Objects;

/**
 * A key representing a continuous flow, to be used in equality and hashing.
 */
public class ContinuousFlowSelectionKey {
    private final SankeyPlotElement startElement;
    private final SankeyPlotElement leftElement;
    private final SankeyPlotElement rightElement;

    public ContinuousFlowSelectionKey(ContinuousFlowSegmentDefinition flow, SankeyPlotAccessor accessor) {
        this(accessor.getElement(flow.getStartStackIndex(), flow.getStartElementIndex()),
            accessor.getElement(flow.getLeftStackIndex(), flow.getLeftElementIndex()),
            accessor.getElement(flow.getRightStackIndex(), flow.getRightElementIndex()));
    }

    /**
     * The parameter names differ from the fields: the first argument becomes startElement,
     * fromElement becomes leftElement and toElement becomes rightElement, which is the order the
     * index-based constructor passes them in.
     */
    public ContinuousFlowSelectionKey(SankeyPlotElement leftElement, SankeyPlotElement fromElement, SankeyPlotElement toElement) {
        this.startElement = leftElement;
        this.leftElement = fromElement;
        this.rightElement = toElement;
    }

    public SankeyPlotElement getStartElement() {
        return startElement;
    }

    public SankeyPlotElement getLeftElement() {
        return leftElement;
    }

    public SankeyPlotElement getRightElement() {
        return rightElement;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startElement, leftElement, rightElement);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ContinuousFlowSelectionKey that) {
            // Dereferences this key's elements, so a null element raises NullPointerException
            // here, whereas hashCode tolerates null.
            return this.startElement.equals(that.startElement) && this.leftElement.equals(that.leftElement) && this.rightElement.equals(that.rightElement);
        }
        return false;
    }

    @Override
    public String toString() {
        return startElement + ": " + leftElement + " - " + rightElement;
    }
}
