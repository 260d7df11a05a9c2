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
 * The {@code DataSeries} object contains a set of {@code x} and {@code y} values forming
 * a single line series.
 *
 * <p>
 *   The class also contains the series name and the names for {@code x} and {@code y} axes
 *   to use for a particular series.
 * </p>
 *
 * <p>
 *   Do not edit the data contained in this object after creating it, since the object
 *   implicitely assumes the data to be constant.
 * </p>
 *
 */
public class DataSeries implements Replaceable {

	private static final int X_AUTO_TAG_INDEX = 0;
	private static final int X_AUTO_FIRST_INDEX = 1;
	private static final int X_AUTO_OFFSET_INDEX = 2;
	private static final int X_AUTO_INCREMENT_INDEX = 3;
	private static final int X_AUTO_LAST_INDEX = 4;

	private static final long serialVersionUID = 3668600805251249536L;

	/**
	 * The name of the data series
	 */
	private String name;

	/**
	 * The name of the x-axis of the series.
	 */
	private String xTitle;

	/**
	 * The name of the y-axis of the series.
	 */
	private String yTitle;

	/**
	 * The data on the x axis.
	 */
	private double[] xData;

	/**
	 * The data on the y-axis
	 */
	private double[] yData;

	/**
	 * The minimum y value
	 */
	private double minY;

	/**
	 * The maximum y value
	 */
	private double maxY;

	/**
	 * Do not use this constructor! Replaceable only!
	 */
	@Deprecated
	public DataSeries() {
	}

	/**
	 * Construct a data series. Do not edit the data contained in this
	 * object after creating it, since the object implicitely assumes the
	 * data to be constant.
	 * 
	 * @param seriesName		The name of the series.
	 * @param xTitle	The title for x-axis, including units (e.g. "[UV index]").
	 * @param yTitle	The title for y-axis, including units (e.g. "[Counts]").
	 * @param xdata		The data points for x-axis.
	 * @param ydata		The data points for y-axis.
	 */
	public DataSeries(String seriesName, String xTitle, String yTitle, double[] xdata, double[] ydata) {
		this.name = seriesName;
		this.xTitle = xTitle;
		this.yTitle = yTitle;
		this.xData = xdata;
		this.yData = ydata;
		this.setMinMaxY();
	}

	/**
	 * Construct a data series where the x data points are given by
	 * first, first+offset, first+2*offset, ... Do not edit the data contained in this
	 * object after creating it, since the object implicitely assumes the
	 * data to be constant.
	 * 
	 * @param seriesName		The name of the series.
	 * @param xTitle	The title for x-axis, including units (e.g. "[UV index]").
	 * @param yTitle	The title for y-axis, including units (e.g. "[Counts]").
	 * @param first		The first x data point.
	 * @param offset	The offset between subsequent x data points.
	 * @param ydata		The data points for y-axis. This also determines the number of data points in this object.
	 */
	public DataSeries(String seriesName, String xTitle, String yTitle, double first, double offset, double[] ydata) {
		this(seriesName, xTitle, yTitle, first, first + offset, offset, first + (ydata.length - 1) * offset, ydata);
	}

	/**
	 * Construct a data series where the x data points are given by
	 * first, second, second+offset, second+2*offset, ..., last. Do not edit the data contained in this
	 * object after creating it, since the object implicitely assumes the
	 * data to be constant.
	 * 
	 * @param seriesName		The name of the series.
	 * @param xTitle	The title for x-axis, including units (e.g. "[UV index]").
	 * @param yTitle	The title for y-axis, including units (e.g. "[Counts]").
	 * @param first		The first x data point.
	 * @param second    The second x data point.
	 * @param offset	The offset between subsequent x data points after the first.
	 * @param last		The last x data point.
	 * @param ydata		The data points for y-axis. This also determines the number of data points in this object.
	 */
	public DataSeries(String seriesName, String xTitle, String yTitle, double first, double second, double offset, double last, double[] ydata) {
		this(seriesName, xTitle, yTitle, 
				new double[] {Double.NaN, first, second, offset, last}, ydata);
	}

	/**
	 * Update the minimum and maximum y-value
	 */
	private void setMinMaxY() {
		this.minY = Double.POSITIVE_INFINITY;
		this.maxY = Double.NEGATIVE_INFINITY;
		
		for (int i = 0, ilim = this.getLength(); i < ilim; i++) {
			double y = this.getY(i);
			
			// Ignore any Infinity/NaN y-values
			if (!Double.isInfinite(y) && !Double.isNaN(y)) {
				this.maxY = Math.max(y, this.maxY);
				this.minY = Math.min(y, this.minY);
			}
		}
	}

	/**
	 * Returns the data series name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Sets the data series name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the title of the X axis
	 */
	public String getXTitle() {
		return this.xTitle;
	}

	/**
	 * Sets the title of the X axis
	 */
	public void setXTitle(String newName) {
		this.xTitle = newName;
	}

	/**
	 * Returns the title of the Y axis
	 */
	public String getYTitle() {
		return this.yTitle;
	}

	/**
	 * Sets the title of the Y axis
	 */
	public void setYTitle(String newName) {
		this.yTitle = newName;		
	}

	/**
	 * Query the series for its x-value at the specified index. 
	 *
	 * @param i the index of the datum to query the x-value of.
	 *
	 * @throws ArrayIndexOutOfBoundsException if i is outside the range of possible
	 *    values for this {@code DataSeries}.
	 * @return the x-value of the datum.
	 */
	public double getX(int i) {
		double x;
		
		if (Double.isNaN(this.xData[X_AUTO_TAG_INDEX]) && this.xData.length == X_AUTO_LAST_INDEX+1) {
			if (i == 0) {
				x = this.xData[X_AUTO_FIRST_INDEX];
			} else if (i == this.yData.length - 1) {
				x = this.xData[X_AUTO_LAST_INDEX];
			} else {
				x = this.xData[X_AUTO_OFFSET_INDEX] + (i-1) * this.xData[X_AUTO_INCREMENT_INDEX];
			}
		} else {
			x = this.xData[i];
		}
		
		return x;
	}

    public double getMinX() {
        int length = getLength();
        double min;

        // First find valid x
        for (int i = 0; i < length; i++) {
            double x = getX(i);
            if (!Double.isInfinite(x) && !Double.isNaN(x)) {
                min = x;
                return min;
            }
        }
        return Double.POSITIVE_INFINITY;
    }

    public double getMaxX() {
        int length = getLength();
        double max;

        // First find valid x
        for (int i = length - 1; i >= 0; i--) {
            double x = getX(i);
            if (!Double.isInfinite(x) && !Double.isNaN(x)) {
                max = x;
                return max;
            }
        }
        return Double.NEGATIVE_INFINITY;
    }

    public double getMinY() {
		return minY;
	}

	public double getMaxY() {
		return maxY;
	}

	public double getY(int i) {
		return this.yData[i];
	}

	public int getLength() {
		return this.yData.length;
	}

	public double[] getXdata() {
		return this.xData;
	}

	public double[] getYdata() {
		return this.yData;
	}


    private transient List<DataSeriesNameListener> nameListeners;
    public void addNameListener(DataSeriesNameListener nl) {
        if (this.nameListeners == null) {
            this.nameListeners = new ArrayList<DataSeriesNameListener>();
        }
        this.nameListeners.add(nl);
    }

    public void fireNameChanged() {
        // The listener list is only created once a listener is added.
        if (this.nameListeners == null) {
            return;
        }
        for (DataSeriesNameListener dnl: this.nameListeners) {
            dnl.nameChanged(this);
        }
    }


	/**
	 * Populate the {@code DataSeriesValue} with the data in this plot
	 *
	 * <p>
	 * Do *not* copy the arrays to save on memory. 
	 * </p>
	 *
	 * @param v the {@code DataSeriesValue} object to populate with data from this object.
	 */
	protected void writeReplace(DataSeriesValue v) {
		v.name = this.name;
		v.xTitle = this.xTitle;
		v.yTitle = this.yTitle;
		v.xData = this.xData;
		v.yData = this.yData;
		v.minY = this.minY;
		v.maxY = this.maxY;
	}

	// Replaceable integration
	//

	public Object writeReplace() throws ObjectStreamException {
		DataSeriesValue v = new DataSeriesValue();
		this.writeReplace(v);
		return v;
	}

	public void restoreState(Object o) throws ObjectStreamException {
		DataSeriesValue value = (DataSeriesValue) o;

		this.name = value.name;
		this.xTitle = value.xTitle;
		this.yTitle = value.yTitle;
		this.xData = value.xData;
		this.yData = value.yData;
		this.minY = value.minY;
		this.maxY = value.maxY;
	}

	/**
	 * A suitable String representation for logging use.
	 *
	 * @return a suitable String representation for logging use.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("DataSeries[" + this.name + ", " + this.xTitle + ", " + this.yTitle + ", " + this.getLength() + ", ");
		for (int i = 0; i < Math.min(5, this.yData.length); i++) {
			sb.append("(").append(this.getX(i)).append(", ").append(this.getY(i)).append("), ");
		}
		sb.append("...");

		return sb.toString();
	}

	/**
	 * Compress the series given a set of specified proportions between the minimum and maximum x and y
	 * data points.
	 * @param sizeX	The data removal threshold is set as 1/sizeX * Difference between largest and smallest datapoint on the x-axis.
	 * @param sizeY	The data removal threshold is set as 1/sizeY * Difference between largest and smallest datapoint on the y-axis.
	 * @param xRange the range object that represents the x-axis
	 * @param yRange the range object that represents the y-axis
	 * @return A compressed {@code DataSeries} containing only one datapoint per gridline combination.
	 */
	public DataSeries createCompressed(int sizeX, int sizeY, AxisRange xRange, AxisRange yRange) {
		double maxXFloor = xRange.getMax();
		double minXFloor = xRange.getMin();
		double maxYFloor = yRange.getMax();
		double minYFloor = yRange.getMin();


// as a convenience lets use a map
		DoubleInt n;
		Map<DoubleInt, Integer> pointsUsed = new HashMap<DoubleInt, Integer>();
		int nextInd = 0;

		for (int i = 0; i < getLength(); i++) {
			double x = getX(i);
			double y = getY(i);

			int xScaled = (int) Math.round(x*sizeX / (maxXFloor - minXFloor));
			int yScaled = (int) Math.round(y*sizeY / (maxYFloor - minYFloor));

			n = new DoubleInt(xScaled, yScaled);

			if (!pointsUsed.containsKey(n)) {
				pointsUsed.put(n, nextInd);
				nextInd++;
			}
		}

		Iterator<Map.Entry<DoubleInt, Integer>> it = pointsUsed.entrySet().iterator();
		double[] newXData = new double[pointsUsed.size()];
		double[] newYData = new double[pointsUsed.size()];
		while(it.hasNext()) {
			Map.Entry<DoubleInt, Integer> entry = it.next();
			int ind = entry.getValue();
			newXData[ind] = ((DoubleInt)entry.getKey()).n1 * (maxXFloor - minXFloor)/sizeX;
			newYData[ind] = ((DoubleInt)entry.getKey()).n2 * (maxYFloor - minYFloor)/sizeY;
		}
		DataSeries compressedSeries = new DataSeries(this.getName(), this.getXTitle(), this.getYTitle(), newXData, newYData);
		return compressedSeries;
	}
}
