package com.zalvevio.data.bioinformatics.graph;

import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of AbstractPlot: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AbstractPlotValue extends AbstractValue {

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
