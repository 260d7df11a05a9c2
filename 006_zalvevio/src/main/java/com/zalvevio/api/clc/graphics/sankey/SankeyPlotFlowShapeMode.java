package com.zalvevio.api.clc.graphics.sankey;

/**
 * The way to mode of drawing the flows between the rectangles that denote the elements in the Sankey plot.
 *
 * @see SankeyPlot#setFlowShapeMode(SankeyPlotFlowShapeMode)
 */
public enum SankeyPlotFlowShapeMode {
    /**
     * Connect the left and right sides of the rectangles with a curve.
     */
    CURVE,
    /**
     * Connect the left and right sides of the rectangles with a (possibly asymmetric) trapezium.
     */
    TRAPEZIUM;
}
