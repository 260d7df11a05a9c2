package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.data.bioinformatics.graph.AssociativeDataSeriesValue;

import java.io.ObjectStreamException;

/**
 * A data series that allows for charts where values can be refered to by names.
 * <p/>
 * The AssociativeDataSeries exstend the DataSeries by creating a secondary graph
 * label for each value. This is used in visualizations where the x and y labels
 * are desired but is better expressed with a analogous label such as GC% vs.
 * population size. This class allows the data to be transformed while preserving
 * the connection to the underlying real values upon which the label is based.
 *
 */
public class AssociativeDataSeries extends DataSeries {

    private static final long serialVersionUID = 7403404204661681784L;

    /*
     * These two arrays are used to associate values with labels.
     * For a point P, the label for x would be X[P], the label for Y[P].
     */
    private String[] xLabels;
    /**
     * Either array may be null. The getters then fall back to the numeric value as text. When set,
     * the arrays are indexed by point index and must cover every index that is asked for.
     */
    private String[] yLabels;

    /**
     * Leaves both label arrays null, so every label falls back to the numeric value.
     */
    @Deprecated
    public AssociativeDataSeries() { }

    /**
     * Creates a new <code>DataSeries</code> instance. This constructor
     * should only be used when the data is to be interpolated using values
     * beside the plot data.
     *
     * @param name the name of the data series
     * @param xTitle the title of the x coordinate
     * @param yTitle the title of the y coordinate
     * @param xValues the x values
     * @param yValues the y values
     * @param xLabels the labels associated with the x values
     * @param yLabels the labels associated with the y values
     */
    public AssociativeDataSeries(final String name, final String xTitle, final String yTitle, final double[] xValues, final double[] yValues, final String[] xLabels, final String[] yLabels) {
        super(name, xTitle, yTitle, xValues, yValues);
        // The arrays are kept as given rather than copied, so later changes to the caller's arrays
        // show through here.
        this.xLabels = xLabels;
        this.yLabels = yLabels;
    }

    /**
     * Creates a one-dimensional <code>AssociativeDataSeries</code> with the index done using the supplied values.
     *
     * @param name the name of the data series
     * @param xTitle the title of the x coordinate
     * @param yTitle the title of the y coordinate
     * @param min the minimum value to be interpreted as min
     * @param max the maximum value tobe interpreted as max
     * @param yValues the values to use as y values
     * @param xLabels the labels associated with integer-values of the x values (element 0 is for min etc.)
     * @param yLabels the labels associated with integer-values of the y values (element 0 is for min etc.)
     */
    public AssociativeDataSeries(final String name, final String xTitle, final String yTitle, final double min, final double max, final double[] yValues, final String[] xLabels, final String[] yLabels) {
        // Element 0 of each label array belongs to the first point, which is the min position of
        // the index range.
        super(name, xTitle, yTitle, min, max, yValues);
        this.xLabels = xLabels;
        this.yLabels = yLabels;
    }

    /**
     * Creates a new <code>AssociativeDataSeries</code>.
     *
     * @param name    the name of the data series
     * @param xTitle  the title of the x coordinate
     * @param yTitle  the title of the y coordinate
     * @param xMin    the minimum value to be interpreted as min
     * @param xMax    the maximum value to be interpreted as max
     * @param yMin    the minimum value to be interpreted as min
     * @param yMax    the maximum value to be interprted as max
     * @param data    the values of the plot
     * @param xLabels the labels associated with the x values
     * @param yLabels the labels associated with the y values
     */
    public AssociativeDataSeries(final String name, final String xTitle, final String yTitle, final double xMin, final double xMax, final double yMin, final double yMax, final double[] data, final String[] xLabels, final String[] yLabels) {
        super(name, xTitle, yTitle, xMin, xMax, yMin, yMax, data);
        this.xLabels = xLabels;
        this.yLabels = yLabels;
    }

    /**
     * Creates a new <code>DataSeries</code> instance. This constructor
     * should only be used when the data is to be interpolated using values
     * beside the plot data.
     *
     * @param name the name of the data series
     * @param xTitle the title of the x coordinate
     * @param yTitle the title of the y coordinate
     * @param xValues the x values
     * @param yValues the y values
     * @param xLabels the labels associated with the x values
     */
    public AssociativeDataSeries(final String name, final String xTitle, final String yTitle, final double[] xValues, final double[] yValues, final String[] xLabels) {
        // The overloads below pass null for the missing label arrays and reach one of the three
        // main constructors above.
        this(name, xTitle, yTitle, xValues, yValues, xLabels, null);
    }

    /**
     * Creates a one-dimensional <code>AssociativeDataSeries</code> with the index done using the supplied values.
     *
     * @param name the name of the data series
     * @param xTitle the title of the x coordinate
     * @param yTitle the title of the y coordinate
     * @param min the minimum value to be interpreted as min
     * @param max the maximum value tobe interpreted as max
     * @param yValues the values to use as y values
     * @param xLabels the labels associated with integer-values of the x values (element 0 is for min etc.)
     */
    public AssociativeDataSeries(final String name, final String xTitle, final String yTitle, final double min, final double max, final double[] yValues, final String[] xLabels) {
        this(name, xTitle, yTitle, min, max, yValues, xLabels, null);
    }

    /**
     * Creates a new <code>AssociativeDataSeries</code>.
     *
     * @param name    the name of the data series
     * @param xTitle  the title of the x coordinate
     * @param yTitle  the title of the y coordinate
     * @param xMin    the minimum value to be interpreted as min
     * @param xMax    the maximum value to be interpreted as max
     * @param yMin    the minimum value to be interpreted as min
     * @param yMax    the maximum value to be interprted as max
     * @param data    the values of the plot
     * @param xLabels the labels associated with the x values
     */
    public AssociativeDataSeries(final String name, final String xTitle, final String yTitle, final double xMin, final double xMax, final double yMin, final double yMax, final double[] data, final String[] xLabels) {
        this(name, xTitle, yTitle, xMin, xMax, yMin, yMax, data, xLabels, null);
    }

    /**
     * Creates a new <code>DataSeries</code> instance. This constructor
     * should only be used when the data is to be interpolated using values
     * beside the plot data.
     * <p/>
     * Neither axis will have values for labels
     *
     * @param name the name of the data series
     * @param xTitle the title of the x coordinate
     * @param yTitle the title of the y coordinate
     * @param xValues the x values
     * @param yValues the y values
     */
    public AssociativeDataSeries(final String name, final String xTitle, final String yTitle, final double[] xValues, final double[] yValues) {
        // With both arrays null this behaves like a plain DataSeries, with labels given by the
        // numbers.
        this(name, xTitle, yTitle, xValues, yValues, null, null);
    }

    /**
     * Creates a one-dimensional <code>AssociativeDataSeries</code> with the index done using the supplied values.
     * No x values will have labels.
     *
     * @param name the name of the data series
     * @param xTitle the title of the x coordinate
     * @param yTitle the title of the y coordinate
     * @param min the minimum value to be interpreted as min
     * @param max the maximum value tobe interpreted as max
     * @param yValues the values to use as y values
     */
    public AssociativeDataSeries(final String name, final String xTitle, final String yTitle, final double min, final double max, final double[] yValues) {
        this(name, xTitle, yTitle, min, max, yValues, null, null);
    }

    /**
     * Retuns the label associated with certain x value
     *
     * @param col the column number of the x value
     * @return the label associated with the value, or
     * the x value as text if there are no x labels
     */
    public String getXLabel(final int col) {
        if (xLabels != null) {
            // An index beyond the array length throws ArrayIndexOutOfBoundsException and never
            // falls back to the number.
            return xLabels[col];
        } else {
            return Double.toString(getX(col));
        }
    }

    /**
     * Retuns the label associated with certain y value
     *
     * @param col the column number of the y value
     * @return the label associated with the value, or
     * the y value as text if there are no y labels
     */
    public String getYLabel(final int col) {
        if (yLabels != null) {
            return yLabels[col];
        } else {
            // Double.toString gives text like "0.5" or "1.0E10", not a formatted axis label.
            return Double.toString(getY(col));
        }
    }

    @Override
    public void restoreState(final Object state) throws ObjectStreamException {
        AssociativeDataSeriesValue restoreState = (AssociativeDataSeriesValue) state;
        // The superclass restores its own fields first. The labels are then read from the same
        // value object, which must be an AssociativeDataSeriesValue or the cast throws
        // ClassCastException.
        super.restoreState(restoreState);
        xLabels = restoreState.xLabels;
        yLabels = restoreState.yLabels;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        AssociativeDataSeriesValue saveState = new AssociativeDataSeriesValue();
        // The superclass fills its part of the state. The labels are stored separately so they
        // survive serialization alongside the plot values.
        super.writeReplace(saveState);
        saveState.xLabels = xLabels;
        saveState.yLabels = yLabels;
        return saveState;
    }

}
