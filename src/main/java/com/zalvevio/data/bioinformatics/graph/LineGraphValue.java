package com.zalvevio.data.bioinformatics.graph;

/**
 * Saved state of LineGraph; it adds no fields to FunctionPlotValue.
 */
public class LineGraphValue extends FunctionPlotValue {

    private static final long serialVersionUID = 1L;
}
