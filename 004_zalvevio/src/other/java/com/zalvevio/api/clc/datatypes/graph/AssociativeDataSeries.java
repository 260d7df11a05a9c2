/*
 * Holds a plotted data series whose points can carry text labels for their x and y values, and
 * falls back to the numbers themselves as text when a label array is absent. Constructors pass the
 * numeric data to DataSeries and keep the label arrays as given, while the shorter constructors
 * set the y labels, or both label arrays, to null. For serialization, writeReplace fills a new
 * AssociativeDataSeriesValue through the protected overload, which lets the superclass write its
 * fields first, and restoreState reads the same value object back in that order.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.data.bioinformatics.graph.AssociativeDataSeriesValue;

import java.io.ObjectStreamException;

/**
 * Extends DataSeries with labels for each data point.
 */
public class AssociativeDataSeries extends DataSeries {

    private static final long serialVersionUID = 7403404204661681784L;
    /**
     * Indexed like the data points; when null, getXLabel returns the x value as text instead.
     */
    private String[] xLabels;
    private String[] yLabels;

    /**
     * Constructor required for serialization.
     */
    public AssociativeDataSeries(){}

    public AssociativeDataSeries(String name, String xTitle, String yTitle, double[] xData, double[] yData, String[] xLabels, String[] yLabels){
        super(name, xTitle, yTitle, xData, yData);
        this.xLabels = xLabels;
        this.yLabels = yLabels;
    }

    public AssociativeDataSeries(String name, String xTitle, String yTitle, double minX, double maxX, double[] yData, String[] xLabels, String[] yLabels){
        super(name, xTitle, yTitle, minX, maxX, yData);
        this.xLabels = xLabels;
        this.yLabels = yLabels;
    }

    public AssociativeDataSeries(String name, String xTitle, String yTitle, double minX, double maxX, double minY, double maxY, double[] yData, String[] xLabels, String[] yLabels){
        super(name, xTitle, yTitle, minX, maxX, minY, maxY, yData);
        this.xLabels = xLabels;
        this.yLabels = yLabels;
    }

    public AssociativeDataSeries(String name, String xTitle, String yTitle, double[] xData, double[] yData, String[] labels){
        // Only x labels are given, so y labels stay null and getYLabel returns each y value as
        // text.
        this(name, xTitle, yTitle, xData, yData, labels, null);
    }

    public AssociativeDataSeries(String name, String xTitle, String yTitle, double minX, double maxX, double minY, double maxY, double[] yData, String[] labels){
        this(name, xTitle, yTitle, minX, maxX, minY, maxY, yData, labels, null);
    }

    public AssociativeDataSeries(String name, String xTitle, String yTitle, double[] xData, double[] yData){
        this(name, xTitle, yTitle, xData, yData,  null, null);
    }

    public AssociativeDataSeries(String name, String xTitle, String yTitle, double minX, double maxX, double[] yData){
        this(name, xTitle, yTitle, minX, maxX, yData,  null, null);
    }

    public String getXLabel(int xIndex) {
      // Example: with no x labels and an x value of 2.5 at the index, the result is "2.5"; with
      // labels, the index must lie within the label array.
      if (xLabels != null)
        return xLabels[xIndex];
      else
        return Double.toString(getX(xIndex));
    }

    /**
     * Reads the array without a null check, so call it only when hasXLabels returns true.
     */
    public int getXLabelsLength(){
        return this.xLabels.length;
    }

    /**
     * Checks if the AssociativeDataSeries contains x-labels.
     * @return true if x-labels are present
     */
    public boolean hasXLabels(){
        if(this.xLabels != null){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Get y-label at given index.
     * @param yIndex index of the data point
     * @return the y-label, or the y-value as text if there are no y-labels
     */
    public String getYLabel(int yIndex) {
      if (yLabels != null)
        return yLabels[yIndex];
      else
        return Double.toString(getY(yIndex));
    }

    /**
     * Restore state from an AssociativeDataSeriesValue-object.
     * @param state
     * @throws ObjectStreamException
     */
    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // State of any other type makes this cast throw ClassCastException before any field is
        // changed.
        AssociativeDataSeriesValue associativeDataSeriesValue = (AssociativeDataSeriesValue) state;
        super.restoreState(associativeDataSeriesValue);
        this.xLabels=associativeDataSeriesValue.xLabels;
        this.yLabels=associativeDataSeriesValue.yLabels;
    }

    /**
     * Write state to an AssociativeDataSeriesValue-object.
     * @param associativeDataSeriesValue the value object to fill
     */
    protected void writeReplace(AssociativeDataSeriesValue associativeDataSeriesValue){
        // The superclass writes its fields into the same object first; the label arrays are then
        // stored by reference, not copied.
        super.writeReplace(associativeDataSeriesValue);
        associativeDataSeriesValue.xLabels=xLabels;
        associativeDataSeriesValue.yLabels=yLabels;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Serialization writes this value object in place of the series.
        AssociativeDataSeriesValue associativeDataSeriesValue = new AssociativeDataSeriesValue();
        writeReplace(associativeDataSeriesValue);
        return associativeDataSeriesValue;
    }
}
