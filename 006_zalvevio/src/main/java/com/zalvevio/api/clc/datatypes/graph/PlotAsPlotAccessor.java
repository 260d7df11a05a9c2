/*
 * Exposes a Plot through the accessor interfaces: read methods delegate straight to the wrapped
 * plot, while each setter wraps its change in an undo block and records a history entry. Every
 * setter follows the same order: open the block, build a HistoryEntry from the context's
 * application context with the old and new values, add it, apply the change, then close the block.
 * This keeps the history entry and the change together in one undo step.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.clc.graphics.graph.DynamicPlotAccessor;
import com.zalvevio.api.clc.graphics.graph.MutablePlotAccessor;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.graphics.graph.PlotMutationContext;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

public class PlotAsPlotAccessor
	implements PlotAccessor, MutablePlotAccessor, DynamicPlotAccessor {

	/**
	 * Fixed at construction; every call reads the plot's current state rather than a snapshot.
	 */
	private final Plot plot;

	public PlotAsPlotAccessor ( Plot plot ) {
		this.plot = plot;
	}

	@Override
	public void addPlotListener ( PlotListener listener ) {
		plot.addPlotListener ( listener );
	}

	@Override
	public void removePlotListener ( PlotListener listener ) {
		plot.removePlotListener ( listener );
	}

	@Override
	public String getTitle () {
		return plot.getTitle ();
	}

	@Override
	public String getXTitle () {
		return plot.getXTitle ();
	}

	@Override
	public PlotAxisProperties getAxisPropertiesX () {
		return plot.getAxisPropertiesX();
	}

	@Override
	public AxisRange getPreferredAxisRangeX () {
		return plot.getPreferredAxisRangeX ();
	}

	@Override
	public String getYTitle () {
		return plot.getYTitle ();
	}

    @Override
    public PlotAxisProperties getAxisPropertiesY () {
        return plot.getAxisPropertiesY();
    }

	@Override
	public AxisRange getPreferredAxisRangeY () {
		return plot.getPreferredAxisRangeY ();
	}

	@Override
	public DataSeries getSeries ( int seriesIndex ) {
		return plot.getSeries ( seriesIndex );
	}

	@Override
	public int getSeriesCount () {
		return plot.getSeriesCount ();
	}

	@Override
	public void setDataSeriesName ( int seriesIndex, String newName, PlotMutationContext context ) {
		// Fetched before the rename, so the From entry records the old name and fireNameChanged
		// can be called on the same series afterwards.
		DataSeries ds = getSeries ( seriesIndex );
		plot.startUndoBlock ( "change dataseriesname" );
		// The context must be non-null; its application context is passed to the history entry.
		HistoryEntry he = new HistoryEntry ( "Changed dataseriesname", context.getApplicationContext () );
		he.addParameterEntry ( "From:", ds.getName () );
		he.addParameterEntry ( "To:", newName );
		plot.addHistory ( he );
		plot.setDataSeriesName ( seriesIndex, newName );
		// Only this setter fires an event from here; the title setters call none.
		ds.fireNameChanged ();
		plot.endUndoBlock ();
	}

	@Override
	public void setTitle (String newTitle, PlotMutationContext context) {
		this.plot.startUndoBlock ( "set title" );
		HistoryEntry he = new HistoryEntry ( "Set Title", context.getApplicationContext () );
		// The old title is read before setTitle, so From holds the previous value rather than the
		// new one.
		he.addParameterEntry ( "From:", plot.getTitle () );
		he.addParameterEntry ( "To:", newTitle );
		this.plot.addHistory ( he );
		this.plot.setTitle ( newTitle );
		this.plot.endUndoBlock ();
	}

	@Override
	public void setXTitle ( String newTitle, PlotMutationContext context ) {
		this.plot.startUndoBlock ( "set X-title" );
		HistoryEntry he = new HistoryEntry ( "Set X-title", context.getApplicationContext () );
		he.addParameterEntry ( "From:", plot.getXTitle () );
		he.addParameterEntry ( "To:", newTitle );
		this.plot.addHistory ( he );
		this.plot.setXTitle ( newTitle );
		this.plot.endUndoBlock ();
	}

	@Override
	public void setYTitle (String newTitle, PlotMutationContext context) {
		this.plot.startUndoBlock ( "set Y-title" );
		HistoryEntry he = new HistoryEntry ( "Set Y-title", context.getApplicationContext () );
		he.addParameterEntry ( "From:", plot.getYTitle () );
		he.addParameterEntry ( "To:", newTitle );
		this.plot.addHistory ( he );
		this.plot.setYTitle ( newTitle );
		this.plot.endUndoBlock ();
	}

    @Override
    public boolean alwaysShowLegend() {
        return this.plot.alwaysShowLegend();
    }

    @Override
    public String getIdentifyingString() {
        // Uses the wrapped plot's id, so accessors wrapping the same plot return the same string.
        return this.plot.getId();
    }
}
