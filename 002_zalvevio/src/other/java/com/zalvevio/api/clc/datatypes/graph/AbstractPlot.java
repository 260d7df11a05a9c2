/*
 * Holds a titled list of data series for a plot and keeps the global x and y bounds of all added
 * series up to date. Axis ranges come from an explicit preferred range if one is set, otherwise
 * from those bounds. Title and series-name changes post undoable edits, notify the registered
 * listeners and mark the object dirty. Saving copies the state into an AbstractPlotValue, and
 * restoring re-adds each series through addData so the bounds are rebuilt. getTableModel presents
 * the series as a table, either with one shared x column or with an x/y column pair per series.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.bioinformatics.graph.AbstractPlotValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for Plot implementations.
 *
 *
 */
public abstract class AbstractPlot extends AbstractClcObject implements Plot, Tabular {
    private static final long serialVersionUID = 5420173354887153844L;
    private String title;
    private final List<DataSeries> dataSeriesList = new ArrayList<DataSeries>();
    /**
     * The maxima start at Double.MIN_VALUE and the minima at Double.MAX_VALUE, so each range
     * starts inverted (max < min) until a series supplies usable bounds. addData widens these
     * bounds but never narrows them.
     */
    private double globalMaxX = Double.MIN_VALUE;
    private double globalMinX = Double.MAX_VALUE;
    private double globalMaxY = Double.MIN_VALUE;
    private double globalMinY = Double.MAX_VALUE;
    /**
     * A null value means no explicit range, and the getters then fall back to the default computed
     * from the global bounds.
     */
    private AxisRange preferredX;
    private AxisRange preferredY;
    /**
     * Transient, so listeners are not part of the serialized plot state.
     */
    private transient List<PlotListener> plotListeners = new ArrayList<PlotListener>();

    /**
     * Creates a new AbstractPlot with the given title.
     */
    public AbstractPlot(final String title) {
        this.title = title;
    }

    /**
     * Leaves the title null; restoreStateAbstractPlot fills in title, ranges and series.
     */
    protected AbstractPlot() { }

    /**
     * Returns the title of this Plot.
     */
    public String getTitle() {
        return title;
    }

    /*
     * Implementation note: return the preferred range if it is not null and delegate to getDefault-method if it is null.
     * The default calculation can be overridden by the subclasses
     */
    public final AxisRange getPreferredAxisRangeX() {
        // The getter is final, so subclasses change the fallback by overriding
        // getDefaultPreferredAxisRangeX. Passing null to setPreferredAxisRangeX brings the default
        // back.
        if(preferredX == null) {
            return getDefaultPreferredAxisRangeX();
        } else {
            return preferredX;
        }
    }

    /*
     * See note on getPreferredAxisRangeX
     */
    protected AxisRange getDefaultPreferredAxisRangeX() {
        return AxisRange.createNiceBoundaryNonEmptyRange(globalMinX, globalMaxX);
    }

    /*
     * See note on getPreferredAxisRangeX
     */
    public final AxisRange getPreferredAxisRangeY() {
        if(preferredY == null) {
            return getDefaultPreferredAxisRangeY();
        } else {
            return preferredY;
        }
    }

    /*
     * See note on getPreferredAxisRangeX
     */
    protected AxisRange getDefaultPreferredAxisRangeY() {
        return AxisRange.createNiceBoundaryNonEmptyRange(globalMinY, globalMaxY);
    }

    public void setPreferredAxisRangeX(final AxisRange ax) {
        preferredX = ax;
    }

    public void setPreferredAxisRangeY(final AxisRange ax) {
        preferredY = ax;
    }

    public void setTitle(final String title) {
        // The edit is posted before the assignment so that it captures the old title; 0 is
        // SetTitleUndo.MAIN_TITLE. Listeners are notified only after the new title is in place.
        postEdit(new SetTitleUndo(this.title, 0));
        this.title = title;
        firePlotChanged();
        setDirty(true);
    }

    /**
     * Adds the given data series to this GraphData.
     */
    public void addData(final DataSeries data) {
        // The series is stored even when its bounds are skipped below.
        dataSeriesList.add(data);

        final double xMax = data.getMaxX();
        final double xMin = data.getMinX();
        final double yMax = data.getMaxY();
        final double yMin = data.getMinY();
        // A series whose min exceeds its max, or whose bounds are NaN (every comparison with NaN
        // is false), adds nothing to the bounds. Infinite bounds are ignored as well, so a single
        // unbounded series cannot stretch the axis.
        if(xMin <= xMax) {
            if(xMin < globalMinX && !Double.isInfinite(xMin)) {
                globalMinX = xMin;
            }
            if(globalMaxX < xMax && !Double.isInfinite(xMax)) {
                globalMaxX = xMax;
            }
        }
        if(yMin <= yMax) {
            if(yMin < globalMinY && !Double.isInfinite(yMin)) {
                globalMinY = yMin;
            }
            if(globalMaxY < yMax && !Double.isInfinite(yMax)) {
                globalMaxY = yMax;
            }
        }

        // make sure that the plot is drawable
        if(globalMaxX < globalMinX) {
            globalMinX = 0.0;
            globalMaxX = 1.0;
        }
        if(globalMaxY < globalMinY) {
            globalMinY = 0.0;
            globalMaxY = 1.0;
        }
    }


    /**
     * Sets the name of the data series at the given index
     * @param seriesIndex The index of the series to name
     * @param name The new name
     */
    public void setDataSeriesName(int seriesIndex, String name){
        // getSeries throws IndexOutOfBoundsException for a bad index before any edit is posted or
        // any state changes.
        DataSeries ds = getSeries(seriesIndex);
        postEdit(new SetDataSeriesNameUndo(seriesIndex, name, ds.getName()));
        ds.setName(name);
        firePlotChanged();
        fireLegendChanged(seriesIndex, name);
        setDirty(true);
    }

    /*
     * Undoable edit for changing the main, x or y title
     */
    private class SetTitleUndo extends ClcUndoableEdit {
        /**
         * Covers both the plot title and the axis titles; titlePos selects which of these the edit
         * restores.
         */
        private static final long serialVersionUID = 7889066775570443822L;

        public static final int MAIN_TITLE = 0;
        public static final int XAXIS_TITLE = 1;
        public static final int YAXIS_TITLE = 2;

        public SetTitleUndo(final String oldTitle, final int titlePos) {
            super(AbstractPlot.this);
            this.oldTitle = oldTitle;
            this.titlePos = titlePos;
        }

        @Override
        public String getUndoPresentationName() { return "Undo change title"; }
        @Override
        public String getRedoPresentationName() { return "Redo change title"; }

        private String oldTitle;
        private int titlePos;

        /**
         * Swaps the stored title with the current one, so the same method serves for undo and for
         * redo: each call restores the other value. Axis titles are read from and written to
         * series 0, and nothing happens when the plot has no series.
         */
        protected void performUndo() {
            String temp = oldTitle;
            if(titlePos == MAIN_TITLE) {
                oldTitle = title;
                title = temp;
                firePlotChanged();
            } else if(titlePos == XAXIS_TITLE) {
                if (dataSeriesList.size() > 0){
                    DataSeries data = getSeries(0);
                    oldTitle = data.getXTitle();
                    data.setXTitle(temp);
                    fireXTitleChanged(data);
                }
            } else {
                if (dataSeriesList.size() > 0){
                    DataSeries data = getSeries(0);
                    oldTitle = data.getYTitle();
                    data.setYTitle(temp);
                    fireYTitleChanged(data);
                }
            }
        }

        protected void performRedo() {
            // Because performUndo swaps the values, calling it again reverses the previous swap.
            performUndo();
        }
    }

    /*
     * Undoable edit for changing the name of a data series
     */
    private class SetDataSeriesNameUndo extends ClcUndoableEdit {

        private static final long serialVersionUID = -3833846672346192150L;
        
        /**
         * Keeps both names so that undo and redo each apply a fixed name rather than swapping.
         */
        public SetDataSeriesNameUndo(int index, String newName, String oldName) {
            super(AbstractPlot.this);
            this.index = index;
            this.newName = newName;
            this.oldName = oldName;
        }

        @Override
        public String getUndoPresentationName() { return "Undo change dataseries name"; }
        @Override
        public String getRedoPresentationName() { return "Redo change dataseries name"; }

        private int index;
        private String newName;
        private String oldName;
        
        protected void performUndo() {
            // Goes through setDataSeriesName, so listeners are notified and the dirty flag is set
            // again.
            setDataSeriesName(index, oldName);
        }

        protected void performRedo() {
            setDataSeriesName(index, newName);
        }
    }
    
    /**
     * Returns the number of DataSeries in the GraphData.
     *
     * @see DataSeries
     */
    public int getSeriesCount() {
        return dataSeriesList.size();
    }

    /**
     * Returns the data series with the given index.
     *
     * @throws IndexOutOfBoundsException if the index is out of bounds
     */
    public DataSeries getSeries(final int idx) {
        return dataSeriesList.get(idx);
    }

    /**
     * Returns the maximum x value in all DataSeries.
     */
    public double getGlobalMaxX() { return globalMaxX; }

    /**
     * Returns the minimum x value in all DataSeries.
     */
    public double getGlobalMinX() { return globalMinX; }

    /**
     * Returns the maximum y value in all DataSeries.
     */
    public double getGlobalMaxY() { return globalMaxY; }

    /**
     * Returns the minimum y value in all DataSeries.
     */
    public double getGlobalMinY() { return globalMinY; }

    /**
     * Adds a PlotListener to this GraphData.
     */
    public void addPlotListener(final PlotListener l) {
        plotListeners.add(l);
    }

    /**
     * Removes a PlotListener from this GraphData.
     */
    public void removePlotListener(final PlotListener l) {
        plotListeners.remove(l);
    }

    protected void fireXTitleChanged(final DataSeries ds) {
        // Notifies a copy of the listener list, so a listener that adds or removes listeners
        // during the callback does not disturb the iteration. The other fire methods do the same.
        final List<PlotListener> temp = new ArrayList<PlotListener>(plotListeners);
        for(int i = 0, n = temp.size(); i < n; i++) {
            temp.get(i).xTitleChanged(this, ds);
        }
    }

    protected void fireYTitleChanged(final DataSeries ds) {
        final List<PlotListener> temp = new ArrayList<PlotListener>(plotListeners);
        for(int i = 0, n = temp.size(); i < n; i++) {
            temp.get(i).yTitleChanged(this, ds);
        }
    }
    
    protected void firePlotChanged() {
        final List<PlotListener> temp = new ArrayList<PlotListener>(plotListeners);
        for(int i = 0, n = temp.size(); i < n; i++) {
            temp.get(i).plotChanged(this);
        }
    }
    
    /**
     * Notifies the listeners that the legend of a data series has changed.
     * @param seriesIndex the index of the data series in this plot
     * @param key the new name of the legend
     */
    protected void fireLegendChanged(final int seriesIndex, final String key){
        final List<PlotListener> temp = new ArrayList<PlotListener>(plotListeners);
        for(int i = 0, n = temp.size(); i < n; i++){
            temp.get(i).legendChanged(seriesIndex, key);
        }
    }

    /**
     * Returns the class key of this GraphData.
     */
    public String getClassKey() {
        // A fixed key, returned for every subclass.
        return "com.zalvevio.datatypes.graph.GraphData";
    }

    /**
     * Returns a string representation of this GraphData.
     */
    public String toString() {
        return "GraphData[" + title + "]";
    }

    /**
     * Changes the x title.
     */
    public void setXTitle(final int dataIdx, final String var) {
        // The old title is read before it is overwritten so the posted edit (1 is XAXIS_TITLE) can
        // restore it.
        DataSeries ds = getSeries(dataIdx);
        String varTitle = ds.getXTitle();
        postEdit(new SetTitleUndo(varTitle, 1));
        getSeries(dataIdx).setXTitle(var);
        fireXTitleChanged(ds);
        setDirty(true);
    }

    /**
     * Changes the y title.
     */
    public void setYTitle(final int dataIdx, final String title) {
        DataSeries ds = getSeries(dataIdx);
        String varTitle = ds.getYTitle();
        // 2 is YAXIS_TITLE; the old y title is captured before setYTitle replaces it.
        postEdit(new SetTitleUndo(varTitle, 2));
        getSeries(dataIdx).setYTitle(title);
        fireYTitleChanged(ds);
        setDirty(true);
    }

    protected final void writeReplaceAbstractPlot(final AbstractPlotValue abstractPlotValue) throws ObjectStreamException {
        try { super.writeReplaceClcObject(abstractPlotValue); } catch (ObjectStreamException e) { throw e; }
        abstractPlotValue.title = title;
        // Assigns the live list itself rather than a copy. The global bounds are not written,
        // because restoring recomputes them.
        abstractPlotValue.dataSeries = dataSeriesList;
        // A preferred range is written only when one is set. The restore side treats a missing min
        // or max as "no preferred range".
        if(preferredX != null) {
            abstractPlotValue.prefHorzRangeMin = preferredX.getMin();
            abstractPlotValue.prefHorzRangeMax = preferredX.getMax();
        }
        if(preferredY != null) {
            abstractPlotValue.prefVertRangeMin = preferredY.getMin();
            abstractPlotValue.prefVertRangeMax = preferredY.getMax();
        }
    }

    protected final void restoreStateAbstractPlot(final AbstractPlotValue abstractPlotValue) throws ObjectStreamException {
        try { super.restoreStateClcObject(abstractPlotValue); } catch (ObjectStreamException e) { throw e; }
        title = abstractPlotValue.title;

        // A preferred range is rebuilt only when both ends are present; otherwise the getter keeps
        // using the default from the global bounds.
        if(abstractPlotValue.prefHorzRangeMin != null && abstractPlotValue.prefHorzRangeMax != null) {
            this.preferredX = AxisRange.createRange(abstractPlotValue.prefHorzRangeMin, abstractPlotValue.prefHorzRangeMax);
        }

        if(abstractPlotValue.prefVertRangeMin != null && abstractPlotValue.prefVertRangeMax != null) {
            this.preferredY = AxisRange.createRange(abstractPlotValue.prefVertRangeMin, abstractPlotValue.prefVertRangeMax);
        }

        // Re-adding through addData rebuilds the global bounds from each series. This assumes the
        // plot starts with no series, since series already present are kept and added to.
        for (DataSeries ds : (List<DataSeries>) (List) abstractPlotValue.dataSeries) {
            this.addData(ds);
        }
    }

    public ClcTableModel getTableModel() {
        // Needs at least one series, because getSeries(0) throws on an empty plot.
        final int size = getSeries(0).getLength();
        boolean hasSameXVals = true;

        // see if all dataseries has same length
        for(int i = 1; i<getSeriesCount(); i++){
            // Any series whose length differs from series 0 clears the flag.
            hasSameXVals = hasSameXVals && (size == getSeries(i).getLength());
        }

        // check if all dataseries has same x coordinates
        for (int i = 0; i < size; i++) {
            double x = getSeries(0).getX(i);
            for(int j = 1; j<getSeriesCount(); j++){
                double xd = getSeries(j).getX(i);
                hasSameXVals = hasSameXVals && (x == xd);
            }
            if(!hasSameXVals){
                return new AbstractMultipleColumnPlotTableModel(this);
            }
        }

        return new AbstractPlotTableModel(this);
    }

    private static final class AbstractPlotTableModel implements ClcTableModel {

        private final Plot plot;

        public AbstractPlotTableModel(final Plot plot) {
            this.plot = plot;
        }

        /*
         * implement ClcTableModel-stuff
         */
        public int getColumnCount() {
            // One column for the shared x values plus one y column per series; for example, 2
            // series give 3 columns.
            return plot.getSeriesCount() + 1;
        }

        public int getRowCount() {
            return plot.getSeriesCount() == 0 ? 0 : plot.getSeries(0).getLength();
        }

        public Object getValueAt(final int rowIndex, final int columnIndex) {
            // Column 0 takes x from series 0, and column k takes y from series k - 1.
            return columnIndex == 0 ? plot.getSeries(0).getX(rowIndex) : plot.getSeries(columnIndex - 1).getY(rowIndex);
        }

        public String getColumnName(final int columnIndex) {
            if(columnIndex == 0) {
                return plot.getSeries(0).getXTitle();
            } else {
                DataSeries series = plot.getSeries(columnIndex - 1);
                // Each y header joins the series' y title and its name, separated by ": ".
                return series.getYTitle() + ": " + series.getName();
            }
        }

        public String getHeaderText() {
            return null;
        }

    }

    private static final class AbstractMultipleColumnPlotTableModel implements ClcTableModel {

        private final Plot plot;
        private final int columnCount;
        private final int rowCount;

        public AbstractMultipleColumnPlotTableModel(final Plot plot) {
            this.plot = plot;
            // Two columns per series: column 2i is the x of series i and column 2i + 1 is its y.
            // For example, series of lengths 3 and 5 give 4 columns.
            columnCount = plot.getSeriesCount()*2;
            int maxRowCount = 0;
            for(int i=0; i<plot.getSeriesCount(); i++){
                DataSeries ds = plot.getSeries(i);
                maxRowCount = Math.max(maxRowCount, ds.getLength());
            }
            // The row count is that of the longest series, 5 in the example above, and is fixed
            // when the model is built.
            rowCount = maxRowCount;
        }

        /*
         * implement ClcTableModel-stuff
         */
        public int getColumnCount() {
            return columnCount;
        }

        public int getRowCount() {
            return rowCount;
        }

        public Object getValueAt(final int rowIndex, final int columnIndex) {
            // A row past the end of a shorter series gives null. In the example, getValueAt(4, 0)
            // looks at series 0 of length 3 and returns null.
            if(plot.getSeries(columnIndex/2).getLength() > rowIndex){
                if(columnIndex % 2 == 0){
                    return plot.getSeries(columnIndex/2).getX(rowIndex);
                } else {
                    return plot.getSeries(columnIndex/2).getY(rowIndex);
                }
            } else {
                return null;
            }
        }

        public String getColumnName(final int columnIndex) {
            if(columnIndex % 2 == 0){
                // Even columns take the x title of their series, and odd columns take "yTitle:
                // name".
                return plot.getSeries(columnIndex/2).getXTitle();
            } else {
                DataSeries ds = plot.getSeries(columnIndex/2);
                return ds.getYTitle() + ": " + ds.getName();
            }
        }

        public String getHeaderText() {
            return null;
        }

    }
}
