package com.zalvevio.api.clc.math.basicstats;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Internal data structure for box plots. Contains minimum, maximum, median, mean
 * and percentile points for multiple box plots.
 */
public class MultipleBoxPlotsHolder {
    /**
     * The five lists are parallel: index i in each belongs to the i-th series added. Every
     * addValues call appends to all five together.
     */
    private List<Double> minimums = new ArrayList<Double>();
    private List<Double> maximums = new ArrayList<Double>();
    private List<Double> medians = new ArrayList<Double>();
    private List<Double> means = new ArrayList<Double>();
    private List<double[]> listOfPercentiles = new ArrayList<double[]>();

    /** Compute box plot values and add them. The only part of ds that is used
     * is the y-data. This data is guaranteed to be sorted when put into ds.
     * @param ds the data series to add
     */
    public void addValues(DataSeries ds) {
        // Only the y data of the series is summarised. The x data is ignored.
        addValues(ds.getYdata());
    }

    /**
     * Add box plot values from these values.
     * @param values the values to add
     */
    public void addValues(double[] values) {
        SingleBoxPlotPointsHolder summary = PlotSummaryCalculatorTools.createBoxPlot(values);
        minimums.add(summary.getMinimum());
        maximums.add(summary.getMaximum());
        medians.add(summary.getMedian());
        means.add(summary.getMean());
        listOfPercentiles.add(summary.getPercentiles());
    }

    /**
     * Get the minimum of the given value series
     * @param index the index of the query value series
     * @return the minimum of the series
     */
    public double getMinimum(int index) {
        return minimums.get(index);
    }

    /**
     * Get the maximum of the given value series
     * @param index the index of the query value series
     * @return the maximum of the series
     */
    public double getMaximum(int index) {
        return maximums.get(index);
    }
    /**
     * Get the median of the given value series
     * @param index the index of the query value series
     * @return the median of the series
     */
    public double getMedian(int index) {
        return medians.get(index);
    }
    /**
     * Get the mean of the given value series
     * @param index the index of the query value series
     * @return the mean of the series
     */
    public double getMean(int index) {
        return means.get(index);
    }
    /**
     * Get the percentiles of the given value series
     * @param index the index of the query value series
     * @return the percentiles of the series
     */
    public double[] getPercentiles(int index) {
        return listOfPercentiles.get(index);
    }

    /**
     * Returns the live list rather than a copy, so changes made through it affect this holder.
     */
    public List<Double> getMinimums() {
        return minimums;
    }

    /**
     * The setters replace one list on its own, so the caller must keep all five lists the same
     * length and order.
     */
    public void setMinimums(List<Double> minimums) {
        this.minimums = minimums;
    }

    public List<Double> getMaximums() {
        return maximums;
    }

    public void setMaximums(List<Double> maximums) {
        this.maximums = maximums;
    }

    public List<Double> getMedians() {
        return medians;
    }

    public void setMedians(List<Double> medians) {
        this.medians = medians;
    }

    public List<Double> getMeans() {
        return means;
    }

    public void setMeans(List<Double> means) {
        this.means = means;
    }

    public List<double[]> getListOfPercentiles() {
        return listOfPercentiles;
    }

    public void setListOfPercentiles(List<double[]> listOfPercentiles) {
        this.listOfPercentiles = listOfPercentiles;
    }

    public boolean sameContentsAs(MultipleBoxPlotsHolder that) {
        // List.equals compares the boxed Double values. Under Double.equals, NaN matches NaN, but
        // 0.0 does not match -0.0.
        if (!this.minimums.equals(that.minimums)) { return false; }
        if (!this.maximums.equals(that.maximums)) { return false; }
        if (!this.medians.equals(that.medians)) { return false; }
        if (!this.means.equals(that.means)) { return false; }
        if (this.listOfPercentiles.size() != that.listOfPercentiles.size()) { return false; }
        for (int i = 0; i < this.listOfPercentiles.size(); i++) {
            // Arrays.equals compares the contents of the arrays. List.equals on double[] elements
            // would only compare array identity.
            if (!Arrays.equals(this.listOfPercentiles.get(i), that.listOfPercentiles.get(i))) {
                return false;
            }
        }
        return true;
    }
}
