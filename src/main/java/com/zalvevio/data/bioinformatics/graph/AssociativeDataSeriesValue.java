package com.zalvevio.data.bioinformatics.graph;

/**
 * Saved state of AssociativeDataSeries: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AssociativeDataSeriesValue extends DataSeriesValue {

    private static final long serialVersionUID = 1L;

    public String[] xLabels;
    public String[] yLabels;
}
