/*
 * Holds the three bar chart legend positions as ints with fixed defaults, and saves and loads them
 * together under one child entry of the editor state.
 */
package com.zalvevio.api.clc.editors.graph.barchart;

import com.zalvevio.api.base.util.State;

public class BarChartLegendPositions {
	private static final String EDITOR_UKEY = "legendPositions";
	private static final String SERIES_UKEY = "series";
	private static final String GROUP_MARKERS_UKEY = "groupMarkers";
	private static final String CONNECTION_UKEY = "connection";
	
	/**
	 * The defaults apply until loadFrom finds a stored value; the numbers are passed through as
	 * they are.
	 */
	private int seriesLegendPosition = 10;
	private int groupMarkersLegendPosition = 8;
	private int connectionLegendPosition = 2;

	public int getSeriesLegendPosition() {
		return seriesLegendPosition;
	}

	public void setSeriesLegendPosition(int seriesLegendPosition) {
		this.seriesLegendPosition = seriesLegendPosition;
	}

	public int getGroupMarkersLegendPosition() {
		return groupMarkersLegendPosition;
	}

	public void setGroupMarkersLegendPosition(int seriesGroupLegendPosition) {
		this.groupMarkersLegendPosition = seriesGroupLegendPosition;
	}

	public int getConnectionLegendPosition() {
		return connectionLegendPosition;
	}

	public void setConnectionLegendPosition(int connectionLegendPosition) {
		this.connectionLegendPosition = connectionLegendPosition;
	}
	
	public void saveTo(State editorState) {
		// The three values go into a fresh child state, so each save replaces the stored set as a
		// whole.
		State state = new State();
		state.put(SERIES_UKEY, seriesLegendPosition);
		state.put(GROUP_MARKERS_UKEY, groupMarkersLegendPosition);
		state.put(CONNECTION_UKEY, connectionLegendPosition);
		editorState.putChild(EDITOR_UKEY, state);
	}
	
	public void loadFrom(State editorState) {
		// Each key is read on its own: a missing entry keeps the field's current value, so older
		// saved states with fewer keys still load.
		State state = editorState.getChild(EDITOR_UKEY);
		{
			Integer n = (Integer) state.get(SERIES_UKEY, Integer.class);
			if (n != null) {
				seriesLegendPosition = n;
			}
		} {
			Integer n = (Integer) state.get(GROUP_MARKERS_UKEY, Integer.class);
			if (n != null) {
				groupMarkersLegendPosition = n;
			}
		} {
			Integer n = (Integer) state.get(CONNECTION_UKEY, Integer.class);
			if (n != null) {
				connectionLegendPosition = n;
			}
		}
	}
}
