package com.zalvevio.data.bioinformatics.graph;

/**
 * Saved state of MAScatterPlot: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MAScatterPlotValue extends AbstractPlotValue {

    private static final long serialVersionUID = 1L;

    public String[] dataPointNames;
}
