package com.zalvevio.data.bioinformatics.graph;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class LineGraphValue extends FunctionPlotValue {

    private static final long serialVersionUID = 1L;
}
