/*
 * A captioned stack of plot elements, in which isSameAs compares captions only.
 */
package com.zalvevio.api.clc.graphics.sankey;

import java.util.Arrays;
import java.util.List;

public class DefaultSankeyPlotStack implements SankeyPlotStack {

    private final String caption;
    private final List<? extends SankeyPlotElement> elements;

    /**
     * Arrays.asList wraps the varargs array as a fixed-size list backed by that array.
     */
    public DefaultSankeyPlotStack(String caption, SankeyPlotElement...elements) {
        this(caption, Arrays.asList(elements));
    }

    public DefaultSankeyPlotStack(String caption, List<? extends SankeyPlotElement> elements) {
        this.caption = caption;
        this.elements = elements;
    }

    @Override
    public String getCaption() {
        return caption;
    }

    @Override
    public List<? extends SankeyPlotElement> getElements() {
        return elements;
    }

    /**
     * Two stacks with the same caption count as the same even if their elements differ; a null
     * caption on this stack throws NullPointerException.
     */
    @Override
    public boolean isSameAs(SankeyPlotStack thatStack) {
        return this.caption.equals(thatStack.getCaption());
    }

    @Override
    public String toString() {
        return caption + ": " + elements;
    }
}
