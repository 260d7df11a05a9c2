package com.zalvevio.data.bioinformatics.graph;

import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Base of the saved states of several object types: their writeReplace fills these fields and their restoreState reads them back.
 */
public class AbstractPlotValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public boolean alwaysShowLegend;
    public List dataSeries;
    public String horzScaleType;
    public double prefHorzRangeMax;
    public double prefHorzRangeMin;
    public double prefVertRangeMax;
    public double prefVertRangeMin;
    public boolean showOutliers;
    public String title;
    public String vertScaleType;
}
