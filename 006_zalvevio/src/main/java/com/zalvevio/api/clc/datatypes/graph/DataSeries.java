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
import java.util.Objects;

/**
 * Data for a single graph.
 */
public class DataSeries implements Replaceable {

	/**
	 * These are the same values setMinMaxY starts from, so getMinY returns MIN_WHEN_UNSET and
	 * getMaxY returns MAX_WHEN_UNSET when no finite y exists; min is then greater than max.
	 */
	public final static double    MIN_WHEN_UNSET         = Double.POSITIVE_INFINITY;
	public final static double    MAX_WHEN_UNSET         = Double.NEGATIVE_INFINITY;

	/**
	 * Accellerator 1: Index tag
	 */
	private static final int X_AUTO_TAG_INDEX = 0;
	/**
	 * Accellerator 1: Index first
	 */
	private static final int X_AUTO_FIRST_INDEX = 1;
	/**
	 * Accellerator 1: Index offset
	 */
	private static final int X_AUTO_OFFSET_INDEX = 2;
	/**
	 * Accellerator 1: Index increment
	 */
	private static final int X_AUTO_INCREMENT_INDEX = 3;
	/**
	 * Accellerator 1: Index last
	 */
	private static final int X_AUTO_LAST_INDEX = 4;
	/**
	 * Accellerator 1: Index xdata length
	 */
	private static final int X_AUTO_XDATA_LENGTH = 5;

	/**
	 * Default offset
	 */
	public static final double DEFAULT_OFFSET = 0;
	/**
	 * Default increment
	 */
	public static final double DEFAULT_INCREMENT = 1;

	// -----------------------------------------------------------
	// Member vars
	// -----------------------------------------------------------

	private static final long serialVersionUID = 3668600805251249536L;

	private String                name;
	private String                xTitle;
	private String                yTitle;
	private double[]              xData;
	private double[]              yData;
	private double                minY;
	private double                maxY;
	private transient List<DataSeriesNameListener> nameListeners;

	// -----------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------

	/**
	 * For serialization
	 */
	public DataSeries() {
	}

	/**
	 * Create a Graphdata from initial data
	 *
	 * @param name     A name to use
	 * @param xTitle   Title for X axis
	 * @param yTitle   Title for Y axis
	 * @param xData    X positions
	 * @param yData    Y values. xData.length==yData.length
	 */
	public DataSeries(String name, String xTitle, String yTitle, double[] xData, double[] yData) {
		// Both arrays are kept by reference, not copied, and getXdata and getYdata hand the same
		// arrays back out.
		this.name = name;
		this.xTitle = xTitle;
		this.yTitle = yTitle;
		this.xData = xData;
		this.yData = yData;
		setMinMaxY();
	}

	/**
	 * Create a DataSeries from initial data. The corresponding x values for the
	 * Y values are computed according to the offset and increment.
	 *
	 * @param name      A name to use
	 * @param xTitle    Title for X axis
	 * @param yTitle    Title for Y axis
	 * @param xOffset   X value for first Y value
	 * @param xIncrement    increment in x values for the Y values
	 * @param yData     Y values
	 */
	public DataSeries(
		String name,
		String xTitle, String yTitle,
		double xOffset, double xIncrement, double[] yData) {
		// Offset becomes xFirst, and the stored offset is the x of index 1. For example, xOffset
		// 10, increment 2 and 4 values store first 10, offset 12 and last 16, so getX(2) = 12 + 1
		// * 2 = 14.
		this(name, xTitle, yTitle, xOffset, xOffset + xIncrement, xIncrement, xOffset + (yData.length - 1) * xIncrement, yData);
	}

	/**
	 * Create a DataSeries from initial data. The corresponding x values for the
	 * Y values are computed according to the offset and increment.
	 *
	 * @param name      A name to use
	 * @param xTitle    Title for X axis
	 * @param yTitle    Title for Y axis
	 * @param xFirst    First X value.
	 * @param xOffset   X value for first Y value
	 * @param xIncrement    increment in x values for the Y values
	 * @param xLast     Last x value.
	 * @param yData     Y values
	 */
	public DataSeries(
		String name,
		String xTitle,
		String yTitle,
		double xFirst, double xOffset, double xIncrement, double xLast,
		double[] yData) {
		// A 5-element xData whose first entry is NaN marks the implicit form read by getX. Any
		// explicit xData of length 5 starting with NaN is read the same way.
		this(
			name,
			xTitle,
			yTitle,
			new double[]{
			Double.NaN,
			xFirst,
			xOffset,
			xIncrement,
			xLast
		},
			yData
		);

	}

	// -----------------------------------------------------------
	// Private methods
	// -----------------------------------------------------------

	/**
	 * Compute maxY and minY
	 */
	private void setMinMaxY() {

		// Non-finite y values are skipped below, so an empty or all-NaN series leaves min at
		// +infinity and max at -infinity.
		minY = Double.POSITIVE_INFINITY;
		maxY = Double.NEGATIVE_INFINITY;

		int n = getLength();
		for (int i = 0; i < n; i++) {
			final double y = getY(i);
			if (Double.isInfinite(y) || Double.isNaN(y)) {
				continue;
			}
			maxY = Math.max(y, maxY);
			minY = Math.min(y, minY);
		}
	}

	// -----------------------------------------------------------
	// Getters and setters
	// -----------------------------------------------------------

	/**
	 * Get name
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set name
	 * @param name name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get title for X axis
	 * @return X axis title
	 */
	public String getXTitle() {
		return xTitle;
	}

	/**
	 * Set title for X axis
	 * @param xTitle X axis title
	 */
	public void setXTitle(String xTitle) {
		this.xTitle = xTitle;
	}

	/**
	 * Get title for Y axis
	 * @return Y axis title
	 */
	public String getYTitle() {
		return yTitle;
	}

	/**
	 * Set title for Y axis
	 * @param yTitle Y axis title
	 */
	public void setYTitle(String yTitle) {
		this.yTitle = yTitle;
	}

	/**
	 * Get x position of a Y value at index
	 * @param index  Index
	 * @return X position of y value at index
	 */
	public double getX(final int index) {
		// This is the implicit form. Only first, offset, increment and last are stored, and the
		// number of points comes from yData.
		if (
			xData.length == X_AUTO_XDATA_LENGTH &&
			Double.isNaN(xData[X_AUTO_TAG_INDEX])) {
			// Index 0 is tested before the last index, so a single-point series returns xFirst.
			if (index == 0) {
				return xData[X_AUTO_FIRST_INDEX];
			}
			if (index == (yData.length - 1)) {
				return xData[X_AUTO_LAST_INDEX];
			}
			final double offset    = xData[X_AUTO_OFFSET_INDEX];
			final double increment = xData[X_AUTO_INCREMENT_INDEX];
			// The stored offset belongs to index 1, hence index - 1.
			return offset + (index - 1) * increment;
		}
		return xData[index];
	}

	/**
	 * Get minimum x value.
	 *
	 * @return A minimum X coordinate in the graph or {@link #MIN_WHEN_UNSET} if no X values exist.
	 */
	public double getMinX() {
		// This returns the first finite x in index order, which is the minimum only when x values
		// ascend.
		int n = getLength();
		for (int i = 0; i < n; i++) {
			final double x = getX(i);
			if (Double.isInfinite(x) || Double.isNaN(x)) {
				continue;
			}
			return x;
		}
		return MIN_WHEN_UNSET;
	}

	/**
	 * Get maximum x value.
	 *
	 * @return A maximum X coordinate in the graph or {@link #MAX_WHEN_UNSET} if no X values exist.
	 */
	public double getMaxX() {
		// This scans backwards for the last finite x, which is the maximum only when x values
		// ascend.
		for (int i = (getLength() - 1);
				 i >= 0; i--) {
			final double x = getX(i);
			if (Double.isInfinite(x) || Double.isNaN(x)) {
				continue;
			}
			return x;
		}
		return MAX_WHEN_UNSET;
	}

	/**
	 * Get minimum y value.
	 *
	 * @return A minimum y value or {@link Double#POSITIVE_INFINITY} if no Y values exist.
	 */
	public double getMinY() {
		// The value is cached at construction or restore, so writes through getYdata are not
		// reflected here.
		return minY;
	}

	/**
	 * Get maximum y value.
	 *
	 * @return A maximum y value or {@link Double#NEGATIVE_INFINITY} if no Y values exist.
	 */
	public double getMaxY() {
		return maxY;
	}

	/**
	 * Get y value for the data point with a specific index
	 *
	 * @param index  Index of data set.
	 * @return Y value of the data set.
	 */
	public double getY(int index) {
		return yData[index];
	}

	/**
	 * Get number of data elements in both the x and the y axes
	 *
	 * @return Number of data elements.
	 */
	public int getLength() {
		// The length comes from yData because an implicit xData always has 5 entries.
		return yData.length;
	}

	/**
	 * Get the direct reference to the xData.
	 *
	 * <p>Compressed representation is currently not honored. If x values are stored implicitly, the output of this function will be undefined.</p>
	 *
	 * @return the xData array.
	 */
	public double[] getXdata() {
		return xData;
	}


	/**
	 * Get the direct reference to the yData.
	 *
	 * @return the yData array.
	 */
	public double[] getYdata() {
		return yData;
	}

	/**
	 * Add a {@link DataSeriesNameListener}.
	 * @param	dnl	Listener to add.
	 */
	public void addNameListener(DataSeriesNameListener dnl) {
		// The listener list is transient, so it is also null after deserialization until a
		// listener is added.
		if (nameListeners == null) {
			nameListeners = new ArrayList<DataSeriesNameListener>();
		}
		nameListeners.add(dnl);
	}

	/**
	 * Fires a <i>changed event</i> to all {@link DataSeriesNameListener}s.
	 */
	public void fireNameChanged() {
		// listeners are created lazily, so there may be none yet
		if (nameListeners == null) {
			return;
		}
		for (Iterator<DataSeriesNameListener> iter = nameListeners.iterator(); iter.hasNext();) {
			DataSeriesNameListener dnl = iter.next();
			dnl.nameChanged(this);
		}
	}

	// -----------------------------------------------------------
	// Implementation of Replaceable
	// -----------------------------------------------------------

	protected void writeReplace(DataSeriesValue dsv) {
		// The arrays are shared with the value object, not copied.
		dsv.name = name;
		dsv.xTitle = xTitle;
		dsv.yTitle = yTitle;
		dsv.xData = xData;
		dsv.yData = yData;
		dsv.minY = minY;
		dsv.maxY = maxY;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		DataSeriesValue dsv = new DataSeriesValue();
		writeReplace(dsv);
		return dsv;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		// Any value that is not a DataSeriesValue throws ClassCastException. Listeners are not
		// restored.
		DataSeriesValue dsv = (DataSeriesValue) value;
		name = dsv.name;
		xTitle = dsv.xTitle;
		yTitle = dsv.yTitle;
		xData = dsv.xData;
		yData = dsv.yData;
		minY = dsv.minY;
		maxY = dsv.maxY;
	}

	// -----------------------------------------------------------
	// Misc public methods
	// -----------------------------------------------------------

	public boolean sameContentsAs(final DataSeries that) {
		// Because getClass is compared, a subclass instance never matches a plain DataSeries.
		if (this.getClass() != that.getClass()) {
			return false;
		}
		if (!Objects.equals(this.name, that.name)) {
			return false;
		}
		if (!Objects.equals(this.xTitle, that.xTitle)) {
			return false;
		}
		if (!Objects.equals(this.yTitle, that.yTitle)) {
			return false;
		}
		// The xData arrays are compared raw, so implicit and explicit forms with the same x
		// positions are unequal.
		if (!doubleEqualsNaNSafe(xData, that.xData)) {
			return false;
		}
		if (!doubleEqualsNaNSafe(yData, that.yData)) {
			return false;
		}
		if (this.minY != that.minY) {
			return false;
		}
		if (this.maxY != that.maxY) {
			return false;
		}
		return true;
	}

	/**
	 * Compares arrays safely for doubles.
	 * @return true, iff lhsArray and rhsArray have the same length and elements. Treatment of NaN is safe:
	 * <ul>
	 * 	<li><code>equal(NaN, NaN) = true</code></li>
	 * 	<li><code>equal(non-NaN, NaN) = false</code></li>
	 * 	<li><code>equal(NaN, non-NaN) = false</code></li>
	 * </ul>
	 */
	private static boolean doubleEqualsNaNSafe(final double[] lhsArray, final double[] rhsArray) {
		if (lhsArray.length != rhsArray.length) {
			return false;
		}
		for (int i = 0; i < lhsArray.length; i++) {
			final double lhs = lhsArray[i];
			final double rhs = rhsArray[i];
			final boolean lhsNan = Double.isNaN(lhs);
			final boolean rhsNan = Double.isNaN(rhs);
			if (lhsNan || rhsNan) {
				if (lhsNan != rhsNan) {
					return false;
				}
			} else {
				if (lhs != rhs) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Create a human-readable string representation of the data series.
	 *
	 * @return a rough string represenation of the data series.
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(
			"DataSeries[" + name + ", " + xTitle + ", " + yTitle + ", " + getLength() + ", "
		);
		// At most the first 5 points are printed.
		for (int i = 0; i < Math.min(5, yData.length); i++) {
			s.append("(");
			s.append(getX(i));
			s.append(", ");
			s.append(getY(i));
			s.append("), ");
		}
		s.append("...");
		return s.toString();
	}

	/**
	 * Creates a compressed representation of the data series.
	 * Each value is placed in a granularity cell. Several values
	 * may end up in the same cell. All are represented by the
	 * position of the cell.
	 *
	 * <p>The X-values may not exist in the output.</p>
	 *
	 * @param xGranularity A granularity to divide the x axis into.
	 * @param yGranularity A granularity to divide the y axis into.
	 * @param xAxisRange	The current x axis range.
	 * @param yAxisRange	The current y axis range.
	 * @return A compressed representation of the data series.
	 */
	public DataSeries createCompressed(int xGranularity, int yGranularity, AxisRange xAxisRange, AxisRange yAxisRange) {
		final double maxX = xAxisRange.getMax();
		final double minX = xAxisRange.getMin();
		final double maxY = yAxisRange.getMax();
		final double minY = yAxisRange.getMin();
		final Map<DoubleInt, Integer> gridPos2Index = new HashMap<DoubleInt, Integer>();
		int newIndex = 0;
		for (int i = 0; i < getLength(); i++) {
			final double x = getX(i);
			final double y = getY(i);
			// The cell index is the value divided by the cell width, without subtracting the
			// minimum. For example, range 0..100 with granularity 10 maps x = 37 to cell
			// round(3.7) = 4, which is later restored as 40.
			final int gridX = (int) Math.round((x * xGranularity) / (maxX - minX));
			final int gridY = (int) Math.round((y * yGranularity) / (maxY - minY));
			DoubleInt gridPos = new DoubleInt(gridX, gridY);
			if (!gridPos2Index.containsKey(gridPos)) {
				// Indices follow first-seen order, so output order does not depend on map
				// iteration order.
				gridPos2Index.put(gridPos, newIndex++);
			}
		}
		Iterator<Map.Entry<DoubleInt, Integer>> gridIt = gridPos2Index.entrySet().iterator();
		double[] xvalue = new double[gridPos2Index.size()];
		double[] yvalue = new double[gridPos2Index.size()];
		while (gridIt.hasNext()) {
			Map.Entry<DoubleInt, Integer> next = gridIt.next();
			int index = next.getValue();
			xvalue[index] = (next.getKey().n1 * (maxX - minX)) / xGranularity;
			yvalue[index] = (next.getKey().n2 * (maxY - minY)) / yGranularity;
		}
		// The result always has explicit xData, with one point per distinct cell.
		return new DataSeries(getName(), getXTitle(), getYTitle(), xvalue, yvalue);
	}

}
