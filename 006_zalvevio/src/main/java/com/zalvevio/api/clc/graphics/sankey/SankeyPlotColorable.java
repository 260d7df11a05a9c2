/*
 * Supplies a caption and a coloring key that defaults to that caption.
 */
package com.zalvevio.api.clc.graphics.sankey;

public interface SankeyPlotColorable {

    String getCaption();
    
    default String getKeyForColoring() {
        return getCaption();
    }

}
