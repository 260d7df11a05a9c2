/*
 * A plot element with a caption. By default getForColoring returns the element itself, and equals
 * and hashCode are declared again here.
 */
package com.zalvevio.api.clc.graphics.sankey;

public interface SankeyPlotElement extends SankeyPlotColorable {

    @Override
    String getCaption();

    @Override
    default String getKeyForColoring() {
        return SankeyPlotColorable.super.getKeyForColoring();
    }
    
    default SankeyPlotColorable getForColoring() {
        return this;
    }
    
    // Equality
    public int hashCode();

    public boolean equals(Object o);
}
