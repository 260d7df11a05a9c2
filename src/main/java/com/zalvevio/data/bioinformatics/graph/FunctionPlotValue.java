package com.zalvevio.data.bioinformatics.graph;

/**
 * Saved state of FunctionPlotImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class FunctionPlotValue extends AbstractPlotValue {

    private static final long serialVersionUID = 1L;

    public boolean drawDiscrete;
    public boolean isHistogram;
}
