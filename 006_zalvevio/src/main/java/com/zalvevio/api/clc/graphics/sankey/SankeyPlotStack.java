package com.zalvevio.api.clc.graphics.sankey;

import java.util.List;

/**
 * A single 'stack' of elements in a Sankey plot.
 */
public interface SankeyPlotStack {

    /**
     * @return caption which will be shown as the stack's title.
     */
    public String getCaption();
    
    /**
     * @return the elements which this stack consists of.
     */
    public List<? extends SankeyPlotElement> getElements();
    
    /** Compares the model of this instance to the other.
     * @return true if this instance has identical model values
     * as the other stack.
     */
    public boolean isSameAs(SankeyPlotStack other);
}
