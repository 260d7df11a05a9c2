package com.zalvevio.api.clc.editors.graphics.sankey.selection;

/**
 * An item (element or flow) in a SankeyPlot diagram that can be selected.
 */
public interface SankeyPlotSelectableItem {
    /**
     * Items serve as selection keys, so implementations must define equals and hashCode
     * consistently.
     */
    @Override
    int hashCode();

    @Override
    boolean equals(Object obj);
}
