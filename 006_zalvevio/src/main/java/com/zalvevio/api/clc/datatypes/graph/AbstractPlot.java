package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.util.SortDistinctComparator;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.bioinformatics.graph.AbstractPlotValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.collections.impl.map.mutable.primitive.ObjectIntHashMap;

public abstract class AbstractPlot extends AbstractClcObject implements Plot, Tabular {
	
	private static final long serialVersionUID = 5420173354887153844L;
	
	public static final boolean DEFAULT_ALWAYS_SHOW_LEGEND = false;
	public static final boolean DEFAULT_SHOW_OUTLIERS = false;
	
	/**
	 * Defines the minimum displayable on an axis, when all data series are empty,
	 * for a linear scaled axis.
	 */
	final static double MIN_WHEN_NO_DATA_LINEAR = 0;
	
	/**
	 * Defines the maximum displayable on an axis, when all data series are empty,
	 * for a linear scaled axis.
	 */
	final static double MAX_WHEN_NO_DATA_LINEAR = 1;
	
	/**
	 * Defines the minimum displayable on an axis, when all data series are empty,
	 * for logarithmic scaled axis.
	 */
	final static double MIN_WHEN_NO_DATA_LOG = 1;
	
	/**
	 * Defines the maximum displayable on an axis, when all data series are empty,
	 * for logarithmic scaled axis.
	 */
	final static double MAX_WHEN_NO_DATA_LOG = 1;
	
	/**
	 * When neither triggered or detected by the data, minX stays at this value.
	 */
	public static final double MIN_UNSET = Double.MAX_VALUE;
	
	/**
	 * When neither triggered or detected by the data, maxX stays at this value.
	 */
	public static final double MAX_UNSET = Double.MIN_VALUE;
	
	/**
	 * Defines, from which series, {@link Plot#getXTitle()} and {@link Plot#getYTitle()} takes
	 * their titles, from at the data-series-list of the plot.
	 */
	private static final int TITLE_FROM_SERIES_INDEX = 0;
	
	private String title;

	private final List<DataSeries> dataSeriesList = new ArrayList<DataSeries>();

	/**
	 * Max starts at MAX_UNSET and min at MIN_UNSET, so max lies below min; updateGlobalMinMax
	 * reads max < min as "no series gave a usable range" and falls back to the per-scale defaults.
	 */
	private double globalMaxX   = MAX_UNSET;
	private double globalMinX   = MIN_UNSET;
	private double globalMaxY   = MAX_UNSET;
	private double globalMinY   = MIN_UNSET;
	
	private PlotAxisProperties axisPropertiesX = PlotAxisProperties.DEFAULT;
	private PlotAxisProperties axisPropertiesY = PlotAxisProperties.DEFAULT;
	
	private transient List<PlotListener> plotListeners = new ArrayList<PlotListener>();

	private boolean alwaysShowLegend = DEFAULT_ALWAYS_SHOW_LEGEND;

	private boolean showOutliers = DEFAULT_SHOW_OUTLIERS;
	
	public AbstractPlot(String title) {
		this.title = title;
	}

	/** {@inheritDoc} */
	public String getTitle() {
		return title;
	}

	/** {@inheritDoc} */
	@Override
	public final AxisRange getPreferredAxisRangeX() {
		// A preferred range set by the user wins over the range derived from the data.
		AxisRange preferredX = axisPropertiesX.getPreferredRange();
		if (preferredX == null)
			return getDefaultPreferredAxisRangeX();
		return preferredX;
	}
	
	/**
	 * this should not be used directly but only through getPreferredAxisRange. The implementation in
	 * {@link AbstractPlot} just provides the simple case. Inheriting plots can override this to
	 * provide reasonable nicer limits.
	 * 
	 * @return
	 * 			The default preferred range for the X-values, when there is no custom preferred range.
	 */
	protected AxisRange getDefaultPreferredAxisRangeX() {
		// Used only when no preferred X range is set.
		return AxisRange.createNiceBoundaryNonEmptyRange(globalMinX, globalMaxX, axisPropertiesX);
	}

	/** {@inheritDoc} */
	@Override
	public final AxisRange getPreferredAxisRangeY() {
		AxisRange preferredY = axisPropertiesY.getPreferredRange();
		if (preferredY == null)
			return getDefaultPreferredAxisRangeY();
		return preferredY;
	}
	
	/**
	 * this should not be used directly but only through getPreferredAxisRange. The implementation in
	 * AbstractPlot just provides the simple case. Inheriting plots can override this to
	 * provide reasonable nicer limits.
	 * 
	 * @return
	 * 			The default preferred range for the Y-values, when there is no custom preferred range.
	 */
	protected AxisRange getDefaultPreferredAxisRangeY() {
		// Used only when no preferred Y range is set.
		return AxisRange.createNiceBoundaryNonEmptyRange(globalMinY, globalMaxY, axisPropertiesY);
	}

	/** {@inheritDoc} */
	@Override
	public PlotAxisProperties getAxisPropertiesX() {
		return axisPropertiesX;
	}

	/** {@inheritDoc} */
	@Override
	public void setAxisPropertiesX(PlotAxisProperties axisPropertiesX) {
		
		if (axisPropertiesX == null)
			throw new IllegalArgumentException("The axis properties cannot be null");
		
		// The old scale type must be read before the field is replaced. The fallback bounds depend
		// on the scale type, so a type change rebuilds the global min/max from scratch, and a
		// range-only change does not.
		AxisScaleType oldScaleType = this.axisPropertiesX.getScaleType();
		this.axisPropertiesX = axisPropertiesX;
		AxisScaleType newScaleType = axisPropertiesX.getScaleType();
		
		if (oldScaleType != newScaleType)
			recomputeGlobalMinMax();
		
	}
	
	/** {@inheritDoc} */
	@Override
	public PlotAxisProperties getAxisPropertiesY() {
		return axisPropertiesY;
	}

	/** {@inheritDoc} */
	@Override
	public void setAxisPropertiesY(PlotAxisProperties axisPropertiesY) {
		
		if (axisPropertiesY == null)
			throw new IllegalArgumentException("The axis properties cannot be null");
		
		// The old scale type must be read before the field is replaced. The fallback bounds depend
		// on the scale type, so a type change rebuilds the global min/max from scratch, and a
		// range-only change does not.
		AxisScaleType oldScaleType = this.axisPropertiesY.getScaleType();
		this.axisPropertiesY = axisPropertiesY;
		AxisScaleType newScaleType = axisPropertiesY.getScaleType();
		
		if (oldScaleType != newScaleType)
			recomputeGlobalMinMax();
		
	}

	/** {@inheritDoc} */
	public void setPreferredAxisRangeX(AxisRange range){
		
		// Only the preferred range is replaced, by building new properties from the current ones.
		// The scale type is untouched, so the global bounds need no recompute.
		axisPropertiesX = axisPropertiesX.beginFromThis()
						.preferredRange(range)
						.finish();
	}

	/** {@inheritDoc} */
	public void setPreferredAxisRangeY(AxisRange range){
		
		axisPropertiesY = axisPropertiesY.beginFromThis()
						.preferredRange(range)
						.finish();
	}

	/** {@inheritDoc} */
	public void setTitle(String title) {
		// The edit captures the old title before it is overwritten, so undo can restore it.
		postEdit(new SetTitleUndo(this.title, SetTitleUndo.MAIN_TITLE));
		this.title = title;
		firePlotChanged();
		setDirty(true);
	}

	/** {@inheritDoc} */
	public void addData(DataSeries dataSeries) {
		// Adding only widens the global bounds; it never narrows bounds set by earlier series.
		dataSeriesList.add(dataSeries);
		updateGlobalMinMax(dataSeries);
	}
	
	/**
	 * Call to update the fields {@link #globalMinX}, {@link #globalMaxX}, {@link #globalMinY} and {@link #globalMaxY},
	 * extending their value ranges to include the given series. Any new given dataseries does not lead to narrowing their boundaries. 
	 * To force updating their boundaries use {@link #recomputeGlobalMinMax()}.
	 * This method should only be called for a single data series, not for the series-list. 
	 * 
	 * @param dataSeries
	 * 			The dataSeries to use min/maxX/Y-values from, to update the global ones with, if they lie outside.
	 */
	private void updateGlobalMinMax(DataSeries dataSeries) {
		double minX = dataSeries.getMinX();
		double maxX = dataSeries.getMaxX();
		double minY = dataSeries.getMinY();
		double maxY = dataSeries.getMaxY();
		
		// A NaN bound fails this comparison, so a series with NaN or reversed bounds leaves the
		// axis untouched. Infinite bounds are skipped one by one, so a finite min still counts
		// when the max is infinite.
		if (minX <= maxX) { // note that if minX is NaN, this will be considered to be false
			if (minX < globalMinX && !Double.isInfinite(minX)) {
				globalMinX = minX;
			} 
			if (globalMaxX < maxX && !Double.isInfinite(maxX)) {
				globalMaxX = maxX;
			}
		}
		if (minY <= maxY) { // note that if minY is NaN, this will be considered to be false
			if (minY < globalMinY && !Double.isInfinite(minY)) {
				globalMinY = minY;
			}
			if (globalMaxY < maxY&& !Double.isInfinite(maxY)) {
				globalMaxY = maxY;
			}
		}
		
		// Reached when no series has yet given a usable range on this axis. The defaults then act
		// as real bounds for later series. On a linear axis, an empty series followed by one with
		// X from 5 to 10 gives 0 to 10, not 5 to 10.
		if (globalMaxX < globalMinX) {
			globalMinX = getGlobalMinOnEmpty(axisPropertiesX);
			globalMaxX = getGlobalMaxOnEmpty(axisPropertiesX);
		}
		if (globalMaxY < globalMinY) {
			globalMinY = getGlobalMinOnEmpty(axisPropertiesY);
			globalMaxY = getGlobalMaxOnEmpty(axisPropertiesY);
		}
	}
	
	/**
	 * Resets {@link #globalMinX} etc. and recomputes them from all series in {@link #dataSeriesList}.
	 * Called when the scale-type of either x- or y-axis changes.
	 */
	private void recomputeGlobalMinMax() {
		// Resetting to the unset sentinels first lets bounds shrink and lets the fallback be
		// picked again for the new scale type. Plain updateGlobalMinMax can only widen them.
		globalMaxX   = MAX_UNSET;
		globalMinX   = MIN_UNSET;
		globalMaxY   = MAX_UNSET;
		globalMinY   = MIN_UNSET;
		
		for (DataSeries ds : dataSeriesList) {
			updateGlobalMinMax(ds);
		}
	}

	/**
	 * Is called if the data series give no valid range. In this case
	 * we return a minimum value for either the x or y axis depending on the 
	 * plot's setup. 
	 * For Linear scale type, this is == 0
	 * For Log scale type, this is == 1, 
	 * because 0 is not a valid value on a log scale.
	 */	
	public static double getGlobalMinOnEmpty(PlotAxisProperties axisProperties) {
		
		AxisScaleType scaleType = axisProperties.getScaleType();
		// LOG falls back to 1 because 0 is not a valid value on a log scale. Any other scale type
		// throws.
		switch(scaleType) {
			case LINEAR : return MIN_WHEN_NO_DATA_LINEAR;
			case LOG :    return MIN_WHEN_NO_DATA_LOG;
		
			default: throw new IllegalArgumentException("Unexpected scale-type");
		}
	}
	
	/**
	 * See {@link #getGlobalMinOnEmpty(PlotAxisProperties)}
	 */
	public static double getGlobalMaxOnEmpty(PlotAxisProperties axisProperties) {
		
		AxisScaleType scaleType = axisProperties.getScaleType();
		switch(scaleType) {
			case LINEAR : return MAX_WHEN_NO_DATA_LINEAR;
			case LOG :    return MAX_WHEN_NO_DATA_LOG;
			
			default: throw new IllegalArgumentException("Unexpected scale-type");
		}
	}	

	/** {@inheritDoc} */
	public void setDataSeriesName(int index, String newName) {
		DataSeries dataSeries = getSeries(index);
		postEdit(new SetDataSeriesNameUndo(index, newName, dataSeries.getName()));
		dataSeries.setName(newName);
		firePlotChanged();
		fireLegendChanged(index, newName);
		setDirty(true);
	}

	/** {@inheritDoc} */
	public int getSeriesCount() {
		return dataSeriesList.size();
	}

	/** {@inheritDoc} */
	public DataSeries getSeries(int index) {
		return dataSeriesList.get(index);
	}

	/** {@inheritDoc} */
	public double getGlobalMaxX() {
		return globalMaxX;
	}

	/** {@inheritDoc} */
	public double getGlobalMinX() {
		return globalMinX;
	}

	/** {@inheritDoc} */
	public double getGlobalMaxY() {
		return globalMaxY;
	}

	/** {@inheritDoc} */
	public double getGlobalMinY() {
		return globalMinY;
	}

	/** {@inheritDoc} */
	@Override
	public void addPlotListener(final PlotListener plotListener) {
		plotListeners.add(plotListener);
	}

	/** {@inheritDoc} */
	@Override
	public void removePlotListener(final PlotListener plotListener) {
		plotListeners.remove(plotListener);
	}
	
	@Override
	public PlotAccessor getPlotAccessor() {
		// A new accessor wraps this plot on every call, and each fired event builds its own.
		return new PlotAsPlotAccessor(this);
	}
	
	/**
	 * Broadcasts to plot listeners that the xtitle for the given series have changed.
	 * 
	 * @param dataSeries the series
	 */
	protected void fireXTitleChanged(DataSeries dataSeries) {
		// Iterates over a copy so a listener may add or remove listeners during the callback
		// without a ConcurrentModificationException.
		List<PlotListener> listeners = new ArrayList<PlotListener>(plotListeners);
		for (int i = 0, n = listeners.size(); i < n; i++) {
			PlotListener listener = listeners.get(i);
			listener.xTitleChanged(getPlotAccessor(), dataSeries);
		}
	}

	/**
	 * Broadcasts to plot listeners that the ytitle for the given series have changed.
	 * 
	 * @param dataSeries the series
	 */
	protected void fireYTitleChanged(DataSeries dataSeries) {
		List<PlotListener> listeners = new ArrayList<PlotListener>(plotListeners);
		for (int i = 0, n = listeners.size(); i < n; i++) {
			PlotListener listener = listeners.get(i);
			listener.yTitleChanged(getPlotAccessor(), dataSeries);
		}
	}
	
	/**
	 * Broadcasts to plot listeners that the plot has changed.
	 */
	protected void firePlotChanged() {
		// Iterates over a copy so a listener may add or remove listeners during the callback
		// without a ConcurrentModificationException.
		List<PlotListener> listeners = new ArrayList<PlotListener>(plotListeners);
		for (int i = 0, n = listeners.size(); i < n; i++) {
			PlotListener listener = listeners.get(i);
			listener.plotChanged(getPlotAccessor());
		}
	}

	/**
	 * Broadcasts a legend change to listeners.
	 */
	protected void fireLegendChanged(int index, String newName) {
		List<PlotListener> listeners = new ArrayList<PlotListener>(plotListeners);
		for (int i = 0, n = listeners.size(); i < n; i++) {
			PlotListener listener = listeners.get(i);
			listener.legendChanged(index, newName);
		}
	}
	
	private class SetTitleUndo extends ClcUndoableEdit {

		private static final long serialVersionUID = 7889066775570443822L;
		
		public static final int	MAIN_TITLE	= 0;
		public static final int	XAXIS_TITLE	= 1;
		public static final int	YAXIS_TITLE	= 2;

		private	String oldTitle;
		private	int	titlePosition;

		public SetTitleUndo(String oldTitle, int titlePosition	) { 
			super(AbstractPlot.this);
			this.oldTitle			= oldTitle;
			this.titlePosition		= titlePosition;
		}
		
		public String getUndoPresentationName() {
			return "Undo change title"; 
		}

		public String getRedoPresentationName() {
			return "Redo change title";
		}
		
		@Override
		protected void performUndo() {
			// Swaps the stored title with the current one, so a second call reverses the first;
			// performRedo relies on this. Axis titles are always undone on the series at
			// TITLE_FROM_SERIES_INDEX, and with no series nothing happens.
			String newTitle = oldTitle;
			if (titlePosition == MAIN_TITLE) {
				oldTitle = AbstractPlot.this.title;
				AbstractPlot.this.title = newTitle;
				AbstractPlot.this.firePlotChanged();
			} else if (titlePosition == XAXIS_TITLE) {
				if (dataSeriesList.size() > 0) {
					DataSeries dataSeries = getSeries(TITLE_FROM_SERIES_INDEX);
					oldTitle = dataSeries.getXTitle();
					dataSeries.setXTitle(newTitle);
					fireXTitleChanged(dataSeries);
				}
			} else {
				if (dataSeriesList.size() > 0) {
					DataSeries dataSeries = getSeries(TITLE_FROM_SERIES_INDEX);
					oldTitle = dataSeries.getYTitle();
					dataSeries.setYTitle(newTitle);
					fireYTitleChanged(dataSeries);
				}
			}
		}		
		
		@Override
		protected void performRedo() {
			performUndo();
		}
		
	}
	
	private class SetDataSeriesNameUndo extends ClcUndoableEdit {

		private static final long serialVersionUID = -3833846672346192150L;

		private int index;
		private String newName;
		private String oldName;
		
		public SetDataSeriesNameUndo(int index, String newName, String oldName) {
			super(AbstractPlot.this);
			this.index = index;
			this.newName = newName;
			this.oldName = oldName;
		}
		
		public String getUndoPresentationName() {
			return "Undo change dataseries name"; 
		}

		public String getRedoPresentationName() {
			return "Redo change dataseries name";
		}
		
	    /** @inheritDoc */
		@Override
		protected void performUndo() {
			// Goes through the public setter so listeners are notified and the plot is marked
			// dirty, as on the first change.
			setDataSeriesName(index, oldName);
		}

	    /** @inheritDoc */
		@Override
		protected void performRedo() {
			setDataSeriesName(index, newName);
		}
		
	}

	/**
     * Provides the string identifying the type of object.
     *
     * @return The class key for GraphData type objects.
     */
	public String getClassKey() {
		return "com.zalvevio.datatypes.graph.GraphData";
	}

    /** @inheritDoc */
	@Override
	public String toString() {
		return "GraphData[" + title + "]";
	}

    /** @inheritDoc */
	@Override
	public void setXTitle(int index, String newTitle) {
		// Only the old text is kept in the undo edit, not the index.
		DataSeries ds = getSeries(index);	
		String oldTitle = ds.getXTitle();
		postEdit(new SetTitleUndo(oldTitle, SetTitleUndo.XAXIS_TITLE));
		getSeries(index).setXTitle(newTitle);
		fireXTitleChanged(ds);
		setDirty(true);
	}
	
	/**
	 * Shortcut to setXTitle(0, newTitle), requires at least one series
	 * 
	 * @param newTitle
	 * @throws IndexOutOfBoundsException when no series is present
	 */
	public void setXTitle(String newTitle) {
		setXTitle(TITLE_FROM_SERIES_INDEX, newTitle);
	}
	
    /** @inheritDoc */
	@Override
	public String getXTitle() throws IllegalStateException {
		DataSeries ds = getSeriesForTitle();
		return ds.getXTitle();
	}

    /** @inheritDoc */
	@Override
	public void setYTitle(int index, String newTitle) {
		DataSeries ds = getSeries(index);	
		String oldTitle = ds.getYTitle();
		postEdit(new SetTitleUndo(oldTitle, SetTitleUndo.YAXIS_TITLE));
		getSeries(index).setYTitle(newTitle);
		fireYTitleChanged(ds);
		setDirty(true);
	}
	
	/**
	 * Shortcut to setYTitle(0, newTitle), requires at least one series
	 * 
	 * @param newTitle
	 * @throws IndexOutOfBoundsException when no series is present
	 */
	public void setYTitle(String newTitle) {
		setYTitle(TITLE_FROM_SERIES_INDEX, newTitle);
	}
	
    /** @inheritDoc */
	@Override
	public String getYTitle() throws IllegalStateException {
		DataSeries ds = getSeriesForTitle();
		return ds.getYTitle();
	}
	
	/**
	 * Gets the series that the axis-title methods should use.
	 * 
	 * @return the data series
	 * @throws IllegalStateException when no series is present.
	 */
	private DataSeries getSeriesForTitle() throws IllegalStateException {
		// Axis titles come from the series at TITLE_FROM_SERIES_INDEX, so a plot with no series
		// has no axis titles.
		if (getSeriesCount() <= 0)
			throw new IllegalStateException("Plot " + getName() + " of type " + getTypeName() + " has no series");
		return this.getSeries(TITLE_FROM_SERIES_INDEX);
	}
	
	/**
	 * Default constructor, used when restoring a plot from its serialized value.
	 */
	protected AbstractPlot() {
	}
	
	/**
	 * Stores the state of this plot into the given {@link AbstractPlotValue},
	 * for use together with Java serialization framework.
	 * 
	 * @param value
	 * 			that we should store all our relevant data fields into.
	 * 
	 * @throws ObjectStreamException
	 * 			should never!
	 */
	protected final void writeReplaceAbstractPlot(AbstractPlotValue value) throws ObjectStreamException {
		
		super.writeReplaceClcObject(value);
		
		value.title = title;
		// The live series list is stored in the value.
		value.dataSeries = dataSeriesList;
		
		value.horzScaleType = axisPropertiesX.getScaleType().getAsString();
		AxisRange preferredX = axisPropertiesX.getPreferredRange();
		if (preferredX != null) {
			value.prefHorzRangeMin = preferredX.getMin();
			value.prefHorzRangeMax = preferredX.getMax();
		}
		 
		value.vertScaleType = axisPropertiesY.getScaleType().getAsString();
		AxisRange preferredY = axisPropertiesY.getPreferredRange();
		if (preferredY != null) {
			value.prefVertRangeMin = preferredY.getMin();
			value.prefVertRangeMax = preferredY.getMax();
		}
		
		value.alwaysShowLegend = alwaysShowLegend;
		value.showOutliers = showOutliers;
		
	}

	/**
	 * Restores the state of this plot from the given {@link AbstractPlotValue},
	 * for use together with Java serialization framework.
	 * 
	 * @param value
	 * 			that we should assign all our relevant data fields from.
	 * 
	 * @throws ObjectStreamException
	 * 			should never!
	 */	
	protected final void restoreStateAbstractPlot(AbstractPlotValue value) throws ObjectStreamException {
		
		super.restoreStateClcObject(value);
		title = value.title;
		
		// Axis properties are restored before the series are re-added. addData picks its
		// empty-data fallback from the current scale type.
		PlotAxisProperties.Builder axisPropertiesBuilderX = PlotAxisProperties.begin();
		axisPropertiesBuilderX.scaleType(AxisScaleType.getFromString(value.horzScaleType));
		// A preferred range is restored only when both ends were stored; writeReplaceAbstractPlot
		// leaves both unset when no preferred range exists.
		if (value.prefHorzRangeMin != null && value.prefHorzRangeMax != null) {
			axisPropertiesBuilderX.preferredRange(AxisRange.createRange(value.prefHorzRangeMin, value.prefHorzRangeMax));
		}
		axisPropertiesX = axisPropertiesBuilderX.finish();
		
		PlotAxisProperties.Builder axisPropertiesBuilderY = PlotAxisProperties.begin();
		axisPropertiesBuilderY.scaleType(AxisScaleType.getFromString(value.vertScaleType));
		if (value.prefVertRangeMin != null && value.prefVertRangeMax != null) {
			axisPropertiesBuilderY.preferredRange(AxisRange.createRange(value.prefVertRangeMin, value.prefVertRangeMax));
		}
		axisPropertiesY = axisPropertiesBuilderY.finish();
		
		Iterator<DataSeries> iter = value.dataSeries.iterator();
	    while (iter.hasNext()) {
			DataSeries dataSeries = iter.next();
			// addData rebuilds the global min/max incrementally as each series is restored.
			addData(dataSeries);
	    }
		
		alwaysShowLegend = value.alwaysShowLegend;
		showOutliers = value.showOutliers;
		
	}
	
	/** @inheritDoc */
	public ClcTableModel getTableModel() {
		return new AbstractPlotTableModel(this);
	}
	
	/**
	 * Checks the dataseries for whether the plot-table should use the axis-labels
	 * or the numerical axis values.
	 */
	protected boolean usesXLabels(DataSeries data) {
		// Subclasses can override this to decide whether the table shows labels or numbers.
		return dataSeriesHasXLabels(data);
	}
	
	protected boolean dataSeriesHasXLabels(DataSeries data) {
		return data instanceof AssociativeDataSeries && ((AssociativeDataSeries) data).hasXLabels();
	}
	
	protected class AbstractPlotTableModel implements ClcTableModel {

		private final String xTitle;
		private final List<Object> xValues;
		private final List<String> yTitles;
		private final List<List<Object>> yValues = new ArrayList<List<Object>>();
		
		public AbstractPlotTableModel(AbstractPlot plot) {
			
			// No series gives one X column with no rows and no Y columns. One series is copied as
			// is. Two or more are merged onto a common X axis.
			switch(plot.getSeriesCount()) {
			
				case 0 :
					xValues = new ArrayList<Object>(); //empty list
					xTitle = "";
					yTitles = new ArrayList<String>(); //empty list
					break;
					
				case 1 :
					this.xTitle = plot.getXTitle();
					yTitles = getYTitle(plot);
					DataSeries data = plot.getSeries(0);
					xValues = getXValues(data);
					addYValues(data);
					break;
					
				default :
					this.xTitle = plot.getXTitle();
					yTitles = getYTitles(plot);
					xValues = getXValues(plot);
					addYValues(plot);
					break;
			}
		}
		
		/**
		 * True only when every series has the same length as series 0 and the same X at each
		 * index, in order. Then series 0's X values can serve as the shared row axis.
		 */
		private boolean sharesAxis(AbstractPlot plot) {
			
			int maxRow = plot.getSeries(0).getLength(); 
			
			for (int i=1; i < plot.getSeriesCount(); i++) {
				if (maxRow != plot.getSeries(i).getLength())
					return false;
			}
			
			DataSeries data0 = plot.getSeries(0);
			for (int i=1; i < plot.getSeriesCount(); i++) { 
				DataSeries dataI = plot.getSeries(i);
				for (int j=0; j < maxRow; j++) {
					if (data0.getX(j) != dataI.getX(j)) {
						return false;
					}
				}
			}
			return true;
		}
		
		private List<Object> getXValues(DataSeries data) {
			// Labelled series give their label strings as X values; other series give their
			// numeric X.
			if (usesXLabels(data)) {
				AssociativeDataSeries associativeData = (AssociativeDataSeries) data;
				return IntStream.range(0, associativeData.getLength())
								.mapToObj(index -> associativeData.getXLabel(index))
						  		.collect(Collectors.toList());
			} else {
				return IntStream.range(0, data.getLength())
								.mapToObj(index -> data.getX(index))
								.collect(Collectors.toList());
			}
		}
		
		
		/**
		 * When X values differ between series, rows become the sorted, distinct union of all X
		 * values. Labels and numbers may be mixed, so they are wrapped in StringOrDouble.
		 */
		private List<Object> getXValues(AbstractPlot plot) {
			
			if (sharesAxis(plot)) {
				return getXValues(plot.getSeries(0));
			} else { //not sharing x coordinates
				
				//x values could be strings in some series and doubles in others! 
				//gather all in a list, and do a 'union' on them, to produce valid set for final table  
				List<List<StringOrDouble>> xValues = new ArrayList<List<StringOrDouble>>();
									
				for (int dataIndex=0; dataIndex < plot.getSeriesCount(); dataIndex++) {
					
					DataSeries data = plot.getSeries(dataIndex);
					if (usesXLabels(data)) { //True if values represents string (labels)
						AssociativeDataSeries associativeData = (AssociativeDataSeries) data;
						xValues.add(IntStream.range(0, associativeData.getLength())
											 .mapToObj(index -> StringOrDouble.of(associativeData.getXLabel(index)))
											 .collect(Collectors.toList()));
					} else { //doubles 
						xValues.add(IntStream.range(0, data.getLength()) 
								 			 .mapToObj(index -> StringOrDouble.of(data.getX(index)))
								 			 .collect(Collectors.toList()));
					}
				}
				return StringOrDouble.toList(SortDistinctComparator.distinctSorted(xValues));
			}
		}

		protected List<String> getYTitle(AbstractPlot plot) {
			
			List<String> yTitles = new ArrayList<String>();
			
			// Only valid with exactly one series; the multi-series path uses getYTitles.
			if (plot.getSeriesCount() != 1)
				throw new IllegalArgumentException("This method should not be called when multiple data series are present");
			
			DataSeries data = plot.getSeries(0);
			yTitles.add(data.getYTitle());
			return yTitles;
		}
		
		protected List<String> getYTitles(AbstractPlot plot) {
			List<String> yTitles = new ArrayList<String>();
			
			for (int dataIndex=0; dataIndex < plot.getSeriesCount(); dataIndex++) {
				DataSeries data = plot.getSeries(dataIndex);
				// Column header built from Y title and series name. For example, Y title "Count"
				// and name "A" give "Count: A".
				yTitles.add(data.getYTitle() + ": " + data.getName());
			}
			
			return yTitles;
		}
		
		private void addYValues(DataSeries data) {
			// A single series uses its Y array directly, one row per point.
			yValues.add(Arrays.stream(data.getYdata())
							.boxed()
							.collect(Collectors.toList()));
		}
		
		private void addYValues(AbstractPlot plot) {
			
			// Maps each row's X value to its row index, so numeric points find their row without a
			// linear search.
			ObjectIntHashMap<Object> listPositionX = new ObjectIntHashMap<Object>(xValues.size());
			for (int i=0; i < xValues.size(); i++) {
				listPositionX.put(xValues.get(i), i);
			}
			
			for (int dataIndex =0; dataIndex < plot.getSeriesCount(); dataIndex++) { //series
				
				// Prefilled with null, so rows whose X this series lacks show as empty cells.
				ArrayList<Object> y = new ArrayList<Object>(Collections.nCopies(xValues.size(), null));
				
				DataSeries data = plot.getSeries(dataIndex);
				if (usesXLabels(data)) {
					AssociativeDataSeries associativeData = (AssociativeDataSeries) data;
					for (int pointIndex=0; pointIndex < associativeData.getLength(); pointIndex++) {
						// Label lookups use a linear indexOf over the rows, not the map above.
						int index = xValues.indexOf(associativeData.getXLabel(pointIndex));
						y.set(index, associativeData.getY(pointIndex));
					}
				} else {
					for (int pointIndex=0; pointIndex < data.getLength(); pointIndex ++) {
						int index = listPositionX.getIfAbsent(data.getX(pointIndex), -1);
						y.set(index, data.getY(pointIndex));
					}
				}
				
				yValues.add(y);
			}
		}

		@Override
		public int getColumnCount() {
			// Column 0 holds the X values, and column i + 1 holds series i.
			return yValues.size() + 1;
		}

		@Override
		public int getRowCount() {
			return xValues.size();
		}

		@Override
		public Object getValueAt(int row, int column) {
			if (column == 0) {
				return xValues.get(row);
			} else {
				return yValues.get(column - 1).get(row);
			}
		}


		@Override
		public String getColumnName(int column) {
			if (column == 0) {
				return xTitle;
			} else {
				return yTitles.get(column - 1);
			}
		}
		
		@Override
		public String getHeaderText() {
			return null;
		}
		
	}
	/**
	 * In short, this is just a mix of String and Doubles which defines a sort-order on itself.
	 * 
	 * The reason is, while a plot might only contain string values or only double values as x-coordinates within any of it's series,
	 * they can in fact be mixed between the different series. When we want to merge the series into a common x axis -- 
	 * not merging y values in case their x-coordinates are equal -- the common x axis may hold both kinds of values.<br><br>
	 * 
	 * We therefore need a 'free' sorting that compares a string and a double. By using {@link StringOrDouble}, we are able
	 * to sort them anyway, as both doubles and strings are currently comparable to themselves.
	 */
	static class StringOrDouble implements Comparable<StringOrDouble> {
		
		/**
		 * In principle always either a String or a Double! Should never be anything else.
		 */
		Object stringOrDouble;
		
		/**
		 * Constructor which keeps typing intact that enforces that input is either a String or a Double
		 */
		private StringOrDouble(Object o) { 
			// Only String and Double are accepted. A null argument fails with NullPointerException
			// when the message is built, not with IllegalArgumentException.
			if (!(o instanceof String) && !(o instanceof Double))
				throw new IllegalArgumentException("StringOrDouble cannot accept " + o.getClass().getSimpleName());
				
			this.stringOrDouble = o;
		}
		
		static StringOrDouble of(Object o) {
			return new StringOrDouble(o);
		}
		
		/**
		 * Values of the same class use their natural order. Mixed values compare by their string
		 * forms: Double 2.0 against String "10" compares "2.0" with "10", so "10" sorts first.
		 */
		@Override
		public int compareTo(StringOrDouble object) {
			
			if (object.stringOrDouble.getClass().equals(this.stringOrDouble.getClass())) {
				// In this branch both values share a class, so one String check means both are
				// Strings.
				if (object.stringOrDouble instanceof String || this.stringOrDouble instanceof String)
					return String.valueOf(this.stringOrDouble).compareTo(String.valueOf(object.stringOrDouble));
				
				return ((Double) this.stringOrDouble).compareTo((Double) object.stringOrDouble);
				
			} else {	
				return String.valueOf(this.stringOrDouble).compareTo(String.valueOf(object.stringOrDouble));
			}
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((stringOrDouble == null) ? 0 : stringOrDouble.hashCode());
			return result;
		}

		/**
		 * Equality is that of the wrapped value, so Double 1.0 and String "1.0" are different
		 * entries.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			StringOrDouble other = (StringOrDouble) obj;
			if (stringOrDouble == null) {
				if (other.stringOrDouble != null)
					return false;
			} else if (!stringOrDouble.equals(other.stringOrDouble))
				return false;
			return true;
		}
		
		private static List<Object> toList(Collection<StringOrDouble> list) {
			return list.stream()
		    	.map(s -> s.stringOrDouble)
		    	.collect(Collectors.toList());
		}
		
	}
	
	@Override
	public String getTypeName() {
		return "Graph";
	}
	
	public boolean alwaysShowLegend() {
		return alwaysShowLegend;
	}
	
	public void setAlwaysShowLegend(boolean alwaysShowLegend) {
		this.alwaysShowLegend = alwaysShowLegend;
	}

	public boolean showOutliers() {
		return showOutliers;
	}

	public void setShowOutliers(boolean showOutliers) {
		this.showOutliers = showOutliers;
	}
	
	/**
	 * The global min/max are not compared, because they are derived from the series and scale
	 * types. Listeners are not compared either. Series must match one by one in list order.
	 */
	@Override
	protected boolean sameContentsAsInner(AbstractClcObject o) {
		
		if (!super.sameContentsAsInner(o))
			return false;
			
		// The cast comes after super.sameContentsAsInner has returned true.
		AbstractPlot that = (AbstractPlot) o;	
		
		if (!Objects.equals(this.title, that.title))
			return false;
		
		if (!this.axisPropertiesX.sameContentsAs(that.axisPropertiesX))
			return false;
		
		if (!this.axisPropertiesY.sameContentsAs(that.axisPropertiesY))
			return false;
		
		if (this.alwaysShowLegend != that.alwaysShowLegend)
			return false;
		
		if (this.showOutliers != that.showOutliers)
			return false;
		
		if (this.dataSeriesList.size() != that.dataSeriesList.size())
			return false;
		
		for (int i=0; i < this.dataSeriesList.size(); i++) {
			DataSeries thisSeries = this.dataSeriesList.get(i);
			DataSeries thatSeries = that.dataSeriesList.get(i);
			if (!thisSeries.sameContentsAs(thatSeries))
				return false;
		}
		
		return true;
	}
}
