package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.clc.util.SortDistinctComparator;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.bioinformatics.graph.AbstractPlotValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** Public API for graphical 2D plots
 * 
 *  
 */
public abstract class AbstractPlot extends AbstractClcObject implements Plot, Tabular {
    private static final long serialVersionUID = 5420173354887153844L;

    private String title;
    
	/** a list of data series that are shown in this plot */
	private final List<DataSeries> dataSeriesList = new ArrayList<DataSeries>();
	
	//a series of maxima and minima
    private double globalMaxX = -Double.MAX_VALUE;
    private double globalMinX = Double.MAX_VALUE;
	private double globalMaxY = -Double.MAX_VALUE;
	private double globalMinY = Double.MAX_VALUE;
	
	private AxisRange preferredX; 
	private AxisRange preferredY; 
	
	private transient List<PlotListener> plotListeners = new ArrayList<PlotListener>();
	
	private boolean alwaysShowLegend = false;
	private boolean showOutliers = false;

	/** Creates a new empty plot with a given title */
	public AbstractPlot(String title){
		this.title = title;
	}
	
	/** @see AbstractPlot#setTitle(String) */
    @Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public final AxisRange getPreferredAxisRangeX(){	
		// An explicitly set range takes precedence over the defaults. Null means the range is
		// derived from the global minima and maxima.
		if (preferredX == null) {
			return getDefaultPreferredAxisRangeX();			
		} else {
			return preferredX;
		}
	}

	/** Returns a sensible range for the X axis. 
	 * @invisible 
	 */
	protected AxisRange getDefaultPreferredAxisRangeX(){	
		return AxisRange.createNiceBoundaryNonEmptyRange(globalMinX, globalMaxX);
	}
	
	@Override
	public final AxisRange getPreferredAxisRangeY(){
		if(preferredY == null){
			return getDefaultPreferredAxisRangeY();	
		} else {
			return preferredY;
		}
	}

	/** Returns a sensible range for the Y axis. 
	 * @invisible 
	 */
	protected AxisRange getDefaultPreferredAxisRangeY(){
		return AxisRange.createNiceBoundaryNonEmptyRange(globalMinY, globalMaxY);
	}

	/** Sets a preferred range used when drawing. The range is tied to the object. 
	 * 
	 *  @invisible */
	@Override
	public void setPreferredAxisRangeX(AxisRange preferredX){
		this.preferredX = preferredX;
	}

	/** Sets a preferred range used when drawing. The range is tied to the object. 
 	 *  @invisible */
	@Override
	public void setPreferredAxisRangeY(AxisRange preferredY){
		this.preferredY = preferredY;
	}

	/** @see AbstractPlot#getTitle() */
	@Override
	public void setTitle(String title){
		// The edit is posted before the assignment so it captures the title being replaced.
		postEdit(new SetTitleUndo(this.title, SetTitleUndo.MAIN_TITLE));
		this.title = title;
		firePlotChanged();
		setDirty(true);
	}
	
	/** Adds a data series to the plot and widens the global minima and maxima to include it. */
	@Override
	public void addData(DataSeries dataSeries){
		dataSeriesList.add(dataSeries);
		double dsMinX = dataSeries.getMinX();
		double dsMaxX = dataSeries.getMaxX();
		double dsMinY = dataSeries.getMinY();
		double dsMaxY = dataSeries.getMaxY();
		// A series whose minimum exceeds its maximum adds nothing to the range. Infinite bounds
		// are never taken into the globals. The globals only ever widen.
		if (dsMinX <= dsMaxX) {
			if(dsMinX < globalMinX && !Double.isInfinite(dsMinX)) globalMinX = dsMinX;
			if(globalMaxX < dsMaxX && !Double.isInfinite(dsMaxX)) globalMaxX = dsMaxX;
		}
		if (dsMinY <= dsMaxY) {
			if(dsMinY < globalMinY && !Double.isInfinite(dsMinY)) globalMinY = dsMinY;
			if(globalMaxY < dsMaxY && !Double.isInfinite(dsMaxY)) globalMaxY = dsMaxY;
		}
		// A series whose only finite bound is on one side leaves the globals inverted. For
		// example, a first series with minX 2 and maxX infinity sets globalMinX to 2 while
		// globalMaxX stays at -Double.MAX_VALUE, so the axis falls back to 0..1. Later series then
		// widen from 0..1, so it stays inside the range.
		if(globalMaxX < globalMinX){
			globalMinX = 0;
			globalMaxX = 1;
		}
		if(globalMaxY < globalMinY){
			globalMinY = 0;
			globalMaxY = 1;
		}
	}
	
	/** @see AbstractPlot#setXTitle(int, String) */
	@Override
	public void setDataSeriesName(int index, String newName){
		DataSeries dataSeries = getSeries(index);
		String oldDataSeriesName = dataSeries.getName();
		// The old name is read before the rename so the edit can restore it.
		postEdit(new SetDataSeriesNameUndo(index, newName, oldDataSeriesName));
		dataSeries.setName(newName);
		firePlotChanged();
		// The legend event carries the series index and new name so listeners can update one entry
		// without rebuilding the legend.
		fireLegendChanged(index, newName);
		setDirty(true);
	}
	
	/** Returns the number of data series in the plot. */
	@Override
	public int getSeriesCount(){
		return dataSeriesList.size();
	}
	
	/** Returns the data series at the given index. */
	@Override
	public DataSeries getSeries(int index){
		return dataSeriesList.get(index);
	}
	
	/** Gets the maximum x-axis value in the plot. 
	 * @invisible
	 * @noprogram */
	@Override
	public double getGlobalMaxX(){
		return globalMaxX;
	} 

	/** Gets the minimum x-axis value in the plot. 
	 * @invisible
	 * @noprogram */
	@Override
	public double getGlobalMinX(){
		return globalMinX;
	}
    
	/** Gets the maximum y-axis value in the plot. 
	 * @invisible
	 * @noprogram */
	@Override
	public double getGlobalMaxY(){
		return globalMaxY;
	} 

	/** Gets the minimum y-axis value in the plot. 
	 * @invisible
	 * @noprogram */
	@Override
	public double getGlobalMinY(){
		return globalMinY;
	}
	
	/** Adds a listener that will be notified when the Graph Data chages. 
	 * @invisible
	 * @noprogram */
	@Override
	public void addPlotListener(PlotListener listener){
		plotListeners.add(listener);
	}
	
	/** Removes a listener that will be notified when the Graph Data chages. 
	 * @invisible
	 * @noprogram */
	@Override
	public void removePlotListener(PlotListener listener){
		plotListeners.remove(listener);
	}
	
	
	/** Notifies listeners that an x-axis title of one data series has chaed.  */	
	protected void fireXTitleChanged(DataSeries dataSeries) {
        // Listeners are notified from a copy, so a listener may add or remove listeners during the
        // callback without disturbing this loop.
        List<PlotListener> list = new ArrayList<PlotListener>(plotListeners);
		int size = list.size();
		for(int i=0; i<size; i++) {
			((PlotListener) list.get(i)).xTitleChanged(this, dataSeries);
		}
	}

	/** Notifies listeners that a y-axis title of one data series has chaed.  */	
	protected void fireYTitleChanged(DataSeries dataSeries) {
        List<PlotListener> list = new ArrayList<PlotListener>(plotListeners);
		int size = list.size();
		for(int i=0; i<size; i++) {
			((PlotListener) list.get(i)).yTitleChanged(this, dataSeries);
		}
	}

	/** Notifies listeners that an appearence of one of the data series has chaed.  */	
	protected void firePlotChanged() {
        List<PlotListener> list = new ArrayList<PlotListener>(plotListeners);
		int size = list.size();
		for(int i=0; i<size; i++) {
			((PlotListener) list.get(i)).plotChanged(this);
		}
	}

	/** Notifies listeners that the legend name of one of the data series has changed.  */	
	protected void fireLegendChanged(int index, String newName) {
        List<PlotListener> list = new ArrayList<PlotListener>(plotListeners);
		int size = list.size();
		for(int i=0; i<size; i++) {
			((PlotListener) list.get(i)).legendChanged(index, newName);
		}
	}

	// UNDO OBJECT
	
	private class SetTitleUndo extends ClcUndoableEdit{
		private static final long serialVersionUID = 7889066775570443822L;

		public static final int MAIN_TITLE = 0;
		public static final int XAXIS_TITLE = 1;
		public static final int YAXIS_TITLE = 2;
		
		private String oldTitle;
		private int titlePosition;
		
		public SetTitleUndo(String title, int titlePosition){
			super(AbstractPlot.this);
			this.oldTitle = title;
			this.titlePosition = titlePosition;
		}
		
		@Override
		public String getUndoPresentationName() {
			return "Undo change title";
		}
		@Override
		public String getRedoPresentationName() {
			return "Redo change title"; 
		}
		/**
		 * This swaps the stored title with the current one, so calling it a second time restores
		 * the change. That is why redo simply calls undo.
		 */
		protected void performUndo() {
			String title = oldTitle;
			if(titlePosition == MAIN_TITLE){
				oldTitle = AbstractPlot.this.title;
				AbstractPlot.this.title = title;
				firePlotChanged();
			} else if (titlePosition == XAXIS_TITLE){
				if(dataSeriesList.size() > 0){
					DataSeries dataSeries = AbstractPlot.this.getSeries(0);
					oldTitle = dataSeries.getXTitle();
					dataSeries.setXTitle(title);
					AbstractPlot.this.fireXTitleChanged(dataSeries);
				}
			} else {
				if(dataSeriesList.size() > 0){
					DataSeries dataSeries = AbstractPlot.this.getSeries(0);
					oldTitle = dataSeries.getYTitle();
					dataSeries.setYTitle(title);
					AbstractPlot.this.fireYTitleChanged(dataSeries);
				}
			}
		}
		protected void performRedo() {
			performUndo();
		}
		
	}
	
	private class SetDataSeriesNameUndo extends ClcUndoableEdit{

		private static final long serialVersionUID = -3833846672346192150L;

		private int index;
		private String newName;
		private String oldName;
		
		public SetDataSeriesNameUndo(int index, String newName, String oldName){
			super(AbstractPlot.this);
			this.index = index;
			this.newName = newName;
			this.oldName = oldName;
		}
		
		@Override
		public String getUndoPresentationName() {
			return "Undo change dataseries name";
		}

		@Override
		public String getRedoPresentationName() {
			return "Redo change dataseries name";
		}

		protected void performUndo() {
			setDataSeriesName(index, oldName);
		}

		protected void performRedo() {
			setDataSeriesName(index, newName);
		}
		
	}
	
	// STANDARD METHODS
	
	/** @invisible
	 *  @see com.zalvevio.api.free.datatypes.AbstractClcObject#getClassKey() */
	@Override
	public String getClassKey(){
		return "com.zalvevio.datatypes.graph.GraphData";
	}

	/** Returns a string representation of the graph. 
	 *  @invisible */
	@Override
	public String toString(){
		return "GraphData[" + title + "]";
	}

	/** Sets the x-axis title of a data series.
	 * 
	 *  @invisible */
	@Override
	public void setXTitle(int index, String xTitle){
		// The series is looked up before the edit is posted, so the old title is read before the
		// change.
		DataSeries dataSeries = getSeries(index);
		String oldXTitle = dataSeries.getXTitle();
		postEdit(new SetTitleUndo(oldXTitle, SetTitleUndo.XAXIS_TITLE));
		getSeries(index).setXTitle(xTitle);		
		fireXTitleChanged(dataSeries);
        setDirty(true);
	}
	
	/** Sets the y-axis title of a data series.
	 * 
	 * @invisible */
	@Override
	public void setYTitle(int index, String yTitle){
		DataSeries dataSeries = getSeries(index);
		String oldYTitle = dataSeries.getYTitle();
		postEdit(new SetTitleUndo(oldYTitle, SetTitleUndo.YAXIS_TITLE));
		getSeries(index).setYTitle(yTitle);
		fireYTitleChanged(dataSeries);
		setDirty(true);
	}

	/** Default constructor used in Value class */
	protected AbstractPlot(){
	}
	
	/** @invisible */
	protected final void writeReplaceAbstractPlot(AbstractPlotValue value)
	throws ObjectStreamException
	{
		super.writeReplaceClcObject(value);
		value.title = title;
		value.dataSeries = dataSeriesList;
		// An unset preferred range writes no bounds, so it comes back unset after restoring.
		if(preferredX != null){
			value.prefHorzRangeMin = preferredX.getMin();
			value.prefHorzRangeMax = preferredX.getMax();
		}
		if(preferredY != null){
			value.prefVertRangeMin = preferredY.getMin();
			value.prefVertRangeMax = preferredY.getMax();
		}
		value.alwaysShowLegend = alwaysShowLegend;
		value.showOutliers = showOutliers;
	}

	/** @invisible */
	protected final void restoreStateAbstractPlot(AbstractPlotValue value)
	throws ObjectStreamException
	{
		// Series are re-added through addData, so the global minima and maxima are recomputed from
		// the data rather than stored.
		super.restoreStateClcObject(value);
		this.title = value.title;
		
		// A preferred range is restored only when both of its bounds were written.
		// writeReplaceAbstractPlot writes them only when a range was set.
		if(value.prefHorzRangeMin != null && value.prefHorzRangeMax != null){
			this.preferredX = AxisRange.createRange(value.prefHorzRangeMin, value.prefHorzRangeMax);
		}
		if(value.prefVertRangeMin != null && value.prefVertRangeMax != null){
			this.preferredY = AxisRange.createRange(value.prefVertRangeMin, value.prefVertRangeMax);
		}

		for (DataSeries d : (List<DataSeries>) (List) value.dataSeries){
			addData(d);
		}
		this.alwaysShowLegend = value.alwaysShowLegend;
		this.showOutliers = value.showOutliers;
	}
	
	/**{@inheritDoc}
	 * 
	 * The first column holds the x values and each following column holds the y values
	 * of one data series. If the data series do not share their x values, the rows are the
	 * sorted distinct union of all x values, and y values missing for a series are null.
	 */
	@Override
	public ClcTableModel getTableModel() {
		return new AbstractPlotTableModel(this);
	}
	
	/**
	 * Override this method to define whether a dataseries uses x-labels or double x-values.
	 */
	protected boolean usesXLabels(DataSeries dataSeries){
		// This defaults to whether the series is an AssociativeDataSeries that has x labels.
		// Subclasses may override it to force one way or the other.
		return dataSeriesHasXLabels(dataSeries);
	}
	
	protected boolean dataSeriesHasXLabels(DataSeries dataSeries){
		return dataSeries instanceof AssociativeDataSeries && ((AssociativeDataSeries)dataSeries).hasXLabels(); 
	}
	
	protected class AbstractPlotTableModel implements ClcTableModel{
		
		private final String xTitle;
		private final List<Object> xValues;
		private final List<String> yTitles; 
		private final List<List<Object>> yValues = new ArrayList<List<Object>>();
		
		public AbstractPlotTableModel(AbstractPlot graphData){
			// With one series the y column is its raw y data, with no null padding. With several
			// series the y columns are aligned to the common x rows.
			switch(graphData.getSeriesCount()){
			case 0:
				xTitle = "";
				xValues = new ArrayList<Object>();
				yTitles = new ArrayList<String>();
				break;
			case 1:
				xTitle = graphData.getSeries(0).getXTitle();
				yTitles = getYTitle(graphData);
				DataSeries d = graphData.getSeries(0);
				xValues = getXValues(d);
				addYValues(d);
				break;
			default:
				xTitle = graphData.getSeries(0).getXTitle();
				yTitles = getYTitles(graphData);
				xValues = getXValues(graphData);
				addYValues(graphData);
				break;
			}
		}

		/**
		 * This compares lengths first, so the point-by-point check never indexes past a shorter
		 * series. It then compares x values exactly, which does not match two series whose x
		 * values differ only by rounding.
		 */
		private boolean sharesAxis(AbstractPlot graphData){
			int seriesLength = graphData.getSeries(0).getLength();
			for (int i = 1; i < graphData.getSeriesCount(); i++){
				if(seriesLength != graphData.getSeries(i).getLength()){
					return false;
				}
			}
			DataSeries s = graphData.getSeries(0);
			for (int i = 1; i < graphData.getSeriesCount(); i++){
				DataSeries t = graphData.getSeries(i);
				for (int j = 0; j < seriesLength; j++){
					if(s.getX(j) != t.getX(j)){
						return false;
					}
				}
			}
			return true;
		}
		
		private List<Object> getXValues(DataSeries aDataSeries){
			// Labelled series give their x labels as row keys. All others give their numeric x
			// values.
			if(usesXLabels(aDataSeries)){
				AssociativeDataSeries dataSeries = (AssociativeDataSeries)aDataSeries;
				return IntStream.range(0, dataSeries.getLength())
								.mapToObj(i -> dataSeries.getXLabel(i))
								.collect(Collectors.toList());
			}else{
				return IntStream.range(0, aDataSeries.getLength())
								.mapToObj(i -> aDataSeries.getX(i))
								.collect(Collectors.toList());
			}
		}
		
		private List<Object> getXValues(AbstractPlot graphData){
			// On a shared axis, the rows are series 0's values, or its labels when series 0 uses
			// labels. Otherwise they are the sorted distinct union of all series' x values or
			// labels.
			if (sharesAxis(graphData)){
				return getXValues(graphData.getSeries(0));
			} else {
				List<List<StringOrDouble>> xValuesAllLists = new ArrayList<List<StringOrDouble>>();
				for(int i = 0; i < graphData.getSeriesCount(); i++){
					DataSeries dataSeries = graphData.getSeries(i);
					if (usesXLabels(dataSeries)){
						AssociativeDataSeries associatedDataSeries = (AssociativeDataSeries)dataSeries;
						xValuesAllLists.add(IntStream.range(0, associatedDataSeries.getLength())
													 .mapToObj(j -> StringOrDouble.of(associatedDataSeries.getXLabel(j)))
													 .collect(Collectors.toList()));
					} else{
						xValuesAllLists.add(IntStream.range(0, dataSeries.getLength())
													 .mapToObj(j -> StringOrDouble.of(dataSeries.getX(j)))
													 .collect(Collectors.toList()));
					}
				}
				// Wrapping lets labels and numbers from different series be sorted and
				// deduplicated together.
				return StringOrDouble.toList(SortDistinctComparator.distinctSorted(xValuesAllLists));
			}
		}

		protected List<String> getYTitle(AbstractPlot plot){
			List<String> result = new ArrayList<String>();
			// This throws unless there is exactly one series. Callers with several series use
			// getYTitles.
			if(plot.getSeriesCount() != 1){
				throw new IllegalArgumentException("This method should not be called when multiple data series are present");
			}
			result.add(plot.getSeries(0).getYTitle());
			return result;
		}
		
		protected List<String> getYTitles(AbstractPlot plot){
			List<String> result = new ArrayList<String>();
			for (int i = 0; i < plot.getSeriesCount(); i++){
				DataSeries dataSeries = plot.getSeries(i);
				// Column headers read "yTitle: name", for example "Count: Sample A", so series
				// sharing a y title stay distinguishable.
				result.add(dataSeries.getYTitle() + ": " + dataSeries.getName());
			}	
			return result;
		}
		
		private void addYValues(DataSeries aDataSeries){
			yValues.add(Arrays.stream(aDataSeries.getYdata())
							  .boxed()
							  .collect(Collectors.toList()));
		}

		private void addYValues(AbstractPlot plot){
			for (int i = 0; i < plot.getSeriesCount(); i++){
				// Each column starts as nulls, one per row, so rows whose x this series lacks stay
				// null.
				List<Object> yValue = new ArrayList<Object>(Collections.nCopies(xValues.size(), null));

				DataSeries d = plot.getSeries(i);
				if (usesXLabels(d)){
					AssociativeDataSeries associativeDataSeries = (AssociativeDataSeries)d;
					for (int j = 0; j < associativeDataSeries.getLength(); j++){
						// Every x of every series is in xValues, so indexOf finds a row. When a
						// series repeats an x, each repeat maps to the same first row, and the
						// last y written wins.
						yValue.set(xValues.indexOf(associativeDataSeries.getXLabel(j)), associativeDataSeries.getY(j));
					}
				} else {
					for (int j = 0; j < d.getLength(); j++){
						yValue.set(xValues.indexOf(d.getX(j)), d.getY(j));
					}
				}
				
				yValues.add(yValue);
			}
		}
		
		@Override
		public int getColumnCount() {
			// Column 0 holds the x values, and each series adds one y column after it.
			return yValues.size() + 1;
		}

		@Override
		public int getRowCount() {
			return xValues.size();
		}

		@Override
		public Object getValueAt(int row, int column) {
			if (column == 0){
				return xValues.get(row);
			}
			// Column c maps to series c-1 because column 0 is the x column.
			return yValues.get(column-1).get(row);
		}

		@Override
		public String getColumnName(int column) {
			if (column == 0){
				return xTitle;
			}
			return yTitles.get(column-1);
		}

		@Override
		public String getHeaderText() {
			return null;
		}
		
	}
	
	@Override
	public String getTypeName() {
		return "Graph";
	}

	@Override
	public boolean alwaysShowLegend() { return alwaysShowLegend; }

	/**
	 * Unlike the title setters, this posts no undo edit, fires no event and does not mark the
	 * object dirty.
	 */
	public void setAlwaysShowLegend(boolean alwaysShowLegend){
		this.alwaysShowLegend = alwaysShowLegend;
	}

	@Override
	public boolean showOutliers() { return showOutliers; }

	/**
	 * This posts no undo edit, fires no event and does not mark the object dirty.
	 */
	public void setShowOutliers(boolean showOutliers) {
		this.showOutliers = showOutliers;
	}

	static class StringOrDouble implements Comparable<StringOrDouble>{
		Object stringOrDouble;
		
		/**
		 * Only a String or a Double is accepted. Anything else, including null, throws, so the
		 * wrapped value is never null.
		 */
		private StringOrDouble(Object stringOrDouble){
			if (!(stringOrDouble instanceof String) && !(stringOrDouble instanceof Double))
				throw new IllegalArgumentException("StringOrDouble cannot accept "+stringOrDouble.getClass().getSimpleName());
			this.stringOrDouble = stringOrDouble;
		}
		
		static StringOrDouble of(Object o){
			return new StringOrDouble(o);
		}
		
		@Override
		public int compareTo(StringOrDouble o) {
			if (o.stringOrDouble.getClass().equals(stringOrDouble.getClass()) &&
				 !(o.stringOrDouble instanceof String) && !(stringOrDouble instanceof String)) {
				//Both values are Doubles, as the constructor only accepts Strings and Doubles
				Double d1 = (Double) stringOrDouble;
				Double d2 = (Double) o.stringOrDouble;
				return d1.compareTo(d2);
			}
			else{
				//Strings and mixed types are compared by their string forms
				String str1 = String.valueOf(stringOrDouble);
				String str2 = String.valueOf(o.stringOrDouble);
				return str1.compareTo(str2);
			}
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((stringOrDouble == null) ? 0 : stringOrDouble.hashCode());
			return result;
		}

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
		
		private static List<Object> toList(List<StringOrDouble> list){
			// This unwraps back to plain Strings and Doubles, so xValues.indexOf in addYValues can
			// match the boxed x values or labels of a series.
			return list.stream().map(i -> i.stringOrDouble).collect(Collectors.toList());
			
		}
	}
}
