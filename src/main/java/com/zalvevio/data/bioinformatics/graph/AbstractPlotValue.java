package com.zalvevio.data.bioinformatics.graph;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Base of the saved states of several object types: their writeReplace fills these fields and their restoreState reads them back.
 */
public class AbstractPlotValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public boolean alwaysShowLegend;
    public List<DataSeries> dataSeries;
    public String horzScaleType;
    public Double prefHorzRangeMax;
    public Double prefHorzRangeMin;
    public Double prefVertRangeMax;
    public Double prefVertRangeMin;
    public boolean showOutliers;
    public String title;
    public String vertScaleType;
}
