/*
 * Vertical placement choices for elements; SankeyPlotDrawingEnvironment uses CENTER by default.
 */
package com.zalvevio.api.clc.graphics.sankey;

public enum SankeyPlotElementVerticalAlignment {

    CENTER,
    TOP,
    BOTTOM
    ;
}
