package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.DataSeriesValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A class representing an X/Y series of data points. DataSeries
 * can only be used to represent continuously X-mapped series (a
 * DataSeries should correspond to a function). Some tools and
 * methods rely upon the Y axis to be continuous as well; the definition
 * of continuous is not set in stone, but changes in a random sample from
 * the whole DataSeries should in general not shift axis/zoom scaling
 * too dramatically.
 */
public class DataSeries implements Replaceable {
    /**
     * Layout of xData when x values are derived: index 0 holds NaN as a tag, then the first x, the
     * second x, the step after the second, and the last x.
     */
    private static final int X_AUTO_TAG_INDEX = 0;
    private static final int X_AUTO_FIRST_INDEX = 1;
    private static final int X_AUTO_OFFSET_INDEX = 2;
    private static final int X_AUTO_INCREMENT_INDEX = 3;
    private static final int X_AUTO_LAST_INDEX = 4;

    private static final long serialVersionUID = 3668600805251249536L;
    private String name;
    private String xTitle;
    private String yTitle;
    private double[] xData;
    private double[] yData;
    private double minY;
    private double maxY;

    private transient List<DataSeriesNameListener> nameListeners;

    /**
     * Constructs an empty DataSeries. See the <code>setter</code>
     * methods for further initialization.
     */
    public DataSeries() {
    }

    /**
     * Constructs a DataSeries object containing the specified data.
     *
     * @param name   the name of the data series
     * @param xTitle the title of the x axis
     * @param yTitle the title of the y axis
     * @param xData  the x values of the data series. Can not be null and must
     *               be the same length as y
     * @param yData  the y values of the data series. Must be the same length as x
     */
    public DataSeries(String name, String xTitle, String yTitle, double[] xData, double[] yData) {
        this.name = name;
        this.xTitle = xTitle;
        this.yTitle = yTitle;
        this.xData = xData;
        this.yData = yData;

        // minY and maxY are cached here and not recomputed later, so writes into the arrays
        // returned by getXdata or getYdata do not change getMinY or getMaxY.
        setMinMaxY();
    }

    /**
     * Constructs a DataSeries object containing the specified data.
     * X axis data are inferred.
     *
     * @param name   the name of the data series
     * @param xTitle the title of the x axis
     * @param yTitle the title of the y axis
     * @param xStart the x value of the first data points
     * @param xInc   the x increments for each data point
     * @param y      the y values of the data series
     * @postcondition xData[i] == xStart + i * xInc
     * @postcondition yData == y
     */
    public DataSeries(String name, String xTitle, String yTitle, double xStart, double xInc, double[] y) {
        // Example: xStart 10, xInc 2 and four y values give {NaN, 10, 12, 2, 16}, and getX(2) is
        // then 12 + 1 * 2 = 14.
        this(name, xTitle, yTitle, xStart, xStart + xInc, xInc, xStart + (y.length - 1) * xInc, y);
    }

    /**
     * Constructs a DataSeries object containing the specified data.
     * X axis values are inferred.
     *
     * @param name     the name of the data series
     * @param xTitle   the title of the x axis
     * @param yTitle   the title of the y axis
     * @param xStart   the first value on the x axis
     * @param xStart2  the second value on the x axis
     * @param xInc     the increment for values after the second one
     * @param xLast    the last value on the x axis
     * @param yData    the y values for each point. These correspond to the
     *                 first, second etc. value on the x axis
     */
    public DataSeries(String name, String xTitle, String yTitle, double xStart, double xStart2, double xInc, double xLast, double[] yData) {
        // The leading NaN switches getX into derived mode. An explicit x array of length 5 whose
        // first value is NaN is read the same way.
        this(name, xTitle, yTitle, new double[]{Double.NaN, xStart, xStart2, xInc, xLast}, yData);
    }

    /**
     * NaN and infinite y values are skipped. If no finite value exists, including an empty series,
     * minY stays +Infinity and maxY stays -Infinity.
     */
    private void setMinMaxY() {
        minY = Double.POSITIVE_INFINITY;
        maxY = Double.NEGATIVE_INFINITY;
        int len = getLength();
        for (int i = 0; i < len; i++) {
            double y = getY(i);
            if (Double.isInfinite(y) || Double.isNaN(y)) {
                continue;
            }
            maxY = Math.max(y, maxY);
            minY = Math.min(y, minY);
        }
    }

    /**
     * Sets the name of this data series.
     * @param name the new name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the name of this data series
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the title of the X title label.
     *
     * @return the X title
     */
    public String getXTitle() {
        return xTitle;
    }

    /**
     * Returns the title of the Y title label.
     *
     * @return the Y title
     */
    public String getYTitle() {
        return yTitle;
    }

    /**
     * Sets the title of the X axis.
     * @param title the new X axis title
     */
    public void setXTitle(String title) {
        xTitle = title;
    }

    /**
     * Sets the title of the Y axis.
     * @param title the new Y axis title
     */
    public void setYTitle(String title) {
        yTitle = title;
    }

    /**
     * Get the value of an X value.
     *
     * @param index the index of the X value
     * @return the X value
     */
    public double getX(int index) {
        // Index 0 is tested before the last index, so a one-point series returns the first x.
        // Example with {NaN, 10, 12, 2, 16} and four points: indices 0 to 3 give 10, 12, 14 and
        // 16.
        if (Double.isNaN(xData[0]) && xData.length == 5) {
            if (index == 0) {
                return xData[X_AUTO_FIRST_INDEX]; // First index
            } else if (index == yData.length - 1) {
                return xData[X_AUTO_LAST_INDEX]; // Last index
            } else {
                return xData[X_AUTO_OFFSET_INDEX] + (index - 1) * xData[X_AUTO_INCREMENT_INDEX];
            }
        } else {
            return xData[index];
        }
    }

    /**
     * Returns the minimum X value.
     *
     * @return the minimum X value
     * @see #getMaxX()
     * @see #getX(int)
     */
    public double getMinX() {
        // The first finite x is taken as the minimum, which relies on x increasing with the index.
        // Returns +Infinity if no x is finite.
        int len = getLength();
        for (int i = 0; i < len; i++) {
            double x = getX(i);
            if (Double.isInfinite(x) || Double.isNaN(x)) {
                continue;
            }
            return x;
        }
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Returns the maximum X value.
     *
     * @return the maximum X value
     * @see #getMinX()
     * @see #getX(int)
     */
    public double getMaxX() {
        // Scans from the end and returns the last finite x, on the same ordering assumption as
        // getMinX. Returns -Infinity if no x is finite.
        for (int i = getLength() - 1; i >= 0; i--) {
            double x = getX(i);
            if (Double.isInfinite(x) || Double.isNaN(x)) {
                continue;
            }
            return x;
        }
        return Double.NEGATIVE_INFINITY;
    }

    /**
     * Returns the cached minimum Y value.
     *
     * @return the minimum Y value
     * @see #getMaxY()
     * @see #getY(int)
     */
    public double getMinY() {
        return minY;
    }

    /**
     * Returns the cached maximum Y value.
     *
     * @return the maximum Y value
     * @see #getMinY()
     * @see #getY(int)
     */
    public double getMaxY() {
        return maxY;
    }

    /**
     * Get the value of an Y value.
     *
     * @param index the index of the Y value
     * @return the Y value
     */
    public double getY(int index) {
        return yData[index];
    }

    /**
     * Returns the number of values in this dataSeries
     *
     * @return the number of values
     */
    public int getLength() {
        return yData.length;
    }

    /**
     * Returns the underlying X data
     *
     * @return the underlying X data. It is approximately very bad to modify this array.
     */
    public double[] getXdata() {
        return xData;
    }

    /**
     * Returns the underlying Y data
     *
     * @return the underlying Y data. It is approximately very bad to modify this array.
     */
    public double[] getYdata() {
        return yData;
    }

    /**
     * Adds a listener to this object. Listener call-backs occur
     * when fireNameChanged() is called.
     *
     * @param listener the listener
     * @see #fireNameChanged()
     * @see #setName(String)
     */
    public void addNameListener(DataSeriesNameListener listener) {
        // The list is created on first use. It is transient, so a restored object starts with no
        // listeners.
        if (nameListeners == null) {
            nameListeners = new ArrayList<DataSeriesNameListener>();
        }
        nameListeners.add(listener);
    }

    /**
     * Fires the name changed event.
     *
     * @see #addNameListener(DataSeriesNameListener)
     */
    public void fireNameChanged() {
        // setName does not call this. Listeners only hear of a rename when a caller fires it
        // explicitly.
        if (nameListeners == null) {
            return;
        }
        for (DataSeriesNameListener listener : nameListeners) {
            listener.nameChanged(this);
        }
    }

    /**
     * Arrays are handed to the memento by reference, not copied.
     */
    protected void writeReplace(DataSeriesValue value) {
        value.name = this.name;
        value.xTitle = xTitle;
        value.yTitle = yTitle;
        value.xData = xData;
        value.yData = yData;
        value.minY = minY;
        value.maxY = maxY;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        DataSeriesValue value = new DataSeriesValue();
        writeReplace(value);
        return value;
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // The cached y range is taken from the saved state rather than recomputed from yData.
        DataSeriesValue value = (DataSeriesValue) state;
        this.name = value.name;
        this.xTitle = value.xTitle;
        this.yTitle = value.yTitle;
        this.xData = value.xData;
        this.yData = value.yData;
        this.minY = value.minY;
        this.maxY = value.maxY;
    }

    @Override
    public String toString() {
        final StringBuilder out = new StringBuilder("DataSeries[" + name + ", " + xTitle + ", " + yTitle + ", " + getLength() + ", ");
        // At most the first five points are printed.
        for (int i = 0; i < Math.min(5, yData.length); i++) {
            out.append("(").append(getX(i)).append(", ").append(getY(i)).append("), ");
        }
        out.append("...");
        return out.toString();
    }

    /**
     * Creates a copy that keeps only one point for each cell of a
     * width x height grid over the given axis ranges.
     */
    public DataSeries createCompressed(int width, int height, AxisRange hModel, AxisRange vModel) {
        double maxx = hModel.getMax();
        double minx = hModel.getMin();
        double maxy = vModel.getMax();
        double miny = vModel.getMin();
        Map<DoubleInt, Integer> seenPoints = new HashMap<DoubleInt, Integer>();

        int uniqueNum = 0;
        for (int i = 0; i < getLength(); i++) {
            double x = getX(i);
            double y = getY(i);

            // Coordinates are scaled from zero, not from the range minimum. Example: width 100
            // over 0..50 maps x 12.3 to 24.6, which rounds to cell 25 and maps back to x 12.5.
            int dx = (int) Math.round(x * width / (maxx - minx));
            int dy = (int) Math.round(y * height / (maxy - miny));
            DoubleInt dxy = new DoubleInt(dx, dy);
            // The first point in each cell keeps its position, so the result follows input order
            // even though the map itself is unordered.
            if (!seenPoints.containsKey(dxy)) {
                seenPoints.put(dxy, uniqueNum++);
            }
        }
        Iterator<Map.Entry<DoubleInt, Integer>> pointEntryIt = seenPoints.entrySet().iterator();
        double[] x = new double[seenPoints.size()];
        double[] y = new double[seenPoints.size()];
        while (pointEntryIt.hasNext()) {
            Map.Entry<DoubleInt, Integer> entry = pointEntryIt.next();
            int index = entry.getValue();
            // The output holds the cell positions, not the original coordinates of the kept
            // points.
            x[index] = entry.getKey().n1 * (maxx - minx) / width;
            y[index] = entry.getKey().n2 * (maxy - miny) / height;
        }
        return new DataSeries(getName(), getXTitle(), getYTitle(), x, y);
    }
}
