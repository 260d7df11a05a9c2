package com.zalvevio.data.bioinformatics.graph;

/**
 * Saved state of Histogram: its writeReplace fills these fields and its restoreState reads them back.
 */
public class HistogramValue extends AbstractPlotValue {

    private static final long serialVersionUID = 1L;

    public int[] barCounts;
    public double[] breakPoints;
    public int numberDataPointsAboveLastBreakPoint;
    public int numberDataPointsBelowFirstBreakPoint;
    public int numberNanValues;
    public int numberNegInfValues;
    public int numberPosInfValues;
}
