package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.free.datatypes.Tabular;

/**
 * This interface represents a function or histogram. The function is given as a set
 * of DataSeries. Each DataSeries can be represented by a 2D line plot. For histograms
 * the DataSeries (which must be excatly 1 in this case) should only contain a single point per bin.
 * A histogram is drawn by drawing a sticks at each bin from the lower axis to the specified height.
 */
public interface FunctionPlot extends Plot, Tabular{

    /**
     * When set, the single series is read as one value per bin and drawn as sticks rather than a
     * line. FunctionPlotImpl also switches to bin-index and zero-based default axis ranges.
     */
    public void setHistogram(boolean h);

    public boolean isHistogram();

    /**
     * If this method returns true, the function plots does care about
     * the difference between pixel-values during rendering. This
     * optimisation assumes that the underlying data is actually
     * data points, not a true function. As such, every data point
     * in getSeries() will be drawn.
     * <p>
     * If this method returns false, the avoidance of heavy computation
     * is assumed.
     * <p>
     * Clearly, the intended use is that for data with many data points, a
     * resampling of the data points (e.g. c.f.
     * {@link QTreeSampler#sample(double[], double[], int, int)}) will speed
     * up rendering. If, however, the data consists of merely a relatively low
     * number of data points connected by straight lines, this speed-up should
     * not be used. As an example, this method should return {@code true} for
     * an overview plot of chromatographic whole-genome data (e.g. ABI data,
     * 10,000 points) and false for an overview plot of gene expressions (100
     * to 500 points).
     * <p>
     * The method should, of course, also return {@code false} if the data is
     * binned, like a histogram.
     */
    public boolean isDrawDiscrete();
}
