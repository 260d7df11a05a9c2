/*
 * Keeps the bars and labels of an AssociativeDataSeries together with seven summary statistics of
 * the distribution the histogram came from: min, both quartiles, median, max, mean and standard
 * deviation. The statistics are set only by the constructor or restoreState, and are otherwise
 * only read. They travel in a HistogramDataSeriesValue; writeReplace and restoreState each let the
 * superclass handle the inherited fields of that same value object first.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.data.bioinformatics.graph.HistogramDataSeriesValue;

import java.io.ObjectStreamException;

/**
 * A class supporting the creation and preservation of some global
 * statistical parameters for histograms.
 */
public class HistogramDataSeries extends AssociativeDataSeries {
    private double distrMin;
    private double distr25Per;
    private double distrMedian;
    private double distr75Per;
    private double distrMax;
    private double distrMean;
    private double distrStd;

    public HistogramDataSeries() {
    }

    public HistogramDataSeries(String name, String xTitle, String yTitle, double xStart, double xInc, double distrMin, double distr25Per, double distrMedian, double distr75Per, double distrMax, double distrMean, double distrStd, double[] yData, String[] xTags, String[] xLongLabels) {
        // X values are passed as first, second, increment and last, so xStart 0, xInc 10 and five
        // bars give 0, 10, 10 and 40.
        super(name, xTitle, yTitle, xStart, xStart + xInc, xInc, xStart + (yData.length - 1) * xInc, yData, xTags, xLongLabels);

        this.distrMin = distrMin;
        this.distr25Per = distr25Per;
        this.distrMedian = distrMedian;
        this.distr75Per = distr75Per;
        this.distrMax = distrMax;
        this.distrMean = distrMean;
        this.distrStd = distrStd;
    }


    public double getMin() {
        return distrMin;
    }

    public double getPer25() {
        return distr25Per;
    }

    public double getMedian() {
        return distrMedian;
    }

    public double getPer75() {
        return distr75Per;
    }

    public double getMax() {
        return distrMax;
    }

    public double getMean() {
        return distrMean;
    }

    public double getStd() {
        return distrStd;
    }

    /**
     * Restores the state of this object.
     *
     * @param state the saved state
     */
    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // State that is not a HistogramDataSeriesValue fails here with a ClassCastException,
        // before any field changes.
        HistogramDataSeriesValue v = (HistogramDataSeriesValue) state;
        super.restoreState(v);
        distrMin = v.distrMin;
        distr25Per = v.distr25Per;
        distrMedian = v.distrMedian;
        distr75Per = v.distr75Per;
        distrMax = v.distrMax;
        distrMean = v.distrMean;
        distrStd = v.distrStd;
    }

    /**
     * Returns a memento for the state of this object.
     *
     * @return the saved state
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        HistogramDataSeriesValue v = new HistogramDataSeriesValue();
        // The superclass fills the inherited fields into v itself, which is why the subclass value
        // type is created here.
        super.writeReplace(v);
        v.distrMin = distrMin;
        v.distr25Per = distr25Per;
        v.distrMedian = distrMedian;
        v.distr75Per = distr75Per;
        v.distrMax = distrMax;
        v.distrMean = distrMean;
        v.distrStd = distrStd;
        return v;
    }
}
