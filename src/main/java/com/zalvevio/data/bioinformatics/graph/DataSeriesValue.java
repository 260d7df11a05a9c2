package com.zalvevio.data.bioinformatics.graph;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of DataSeries: its writeReplace fills these fields and its restoreState reads them back.
 */
public class DataSeriesValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public double maxY;
    public double minY;
    public String name;
    public double[] xData;
    public String xTitle;
    public double[] yData;
    public String yTitle;
}
