package com.zalvevio.data.bioinformatics.graph;

/**
 * Saved state of HistogramDataSeries: its writeReplace fills these fields and its restoreState reads them back.
 */
public class HistogramDataSeriesValue extends AssociativeDataSeriesValue {

    private static final long serialVersionUID = 1L;

    public double distr25Per;
    public double distr75Per;
    public double distrMax;
    public double distrMean;
    public double distrMedian;
    public double distrMin;
    public double distrStd;
}
