package com.zalvevio.data.bioinformatics.graph;

import com.zalvevio.api.base.math.settheory.PartialFunction;
import java.util.List;

/**
 * Saved state of BoxPlot: its writeReplace fills these fields and its restoreState reads them back.
 */
public class BoxPlotValue extends AbstractPlotValue {

    private static final long serialVersionUID = 1L;

    public PartialFunction<String, String> grouping;
    public boolean hasGrouping;
    public List<double[]> listOfPercentiles;
    public String[] longSampleNames;
    public List<Double> maximums;
    public List<Double> means;
    public List<Double> medians;
    public List<Double> minimums;
}
