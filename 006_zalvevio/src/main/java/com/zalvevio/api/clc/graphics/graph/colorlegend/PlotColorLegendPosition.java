/*
 * Lists where the legend box can sit inside the plot, or that it is hidden, each with a caption
 * that toString returns for display. The legend node uses isAlignedLeft for horizontal placement
 * and switches on the value for vertical placement.
 */
package com.zalvevio.api.clc.graphics.graph.colorlegend;

import java.util.Arrays;
import java.util.List;

public enum PlotColorLegendPosition {
	HIDDEN("-No legend-"),
	NORTH_EAST_IN_PLOT("Upper right"), 
	EAST_IN_PLOT("Right"),
	SOUTH_EAST_IN_PLOT("Lower right"),
	
	SOUTH_WEST_IN_PLOT("Lower left"),
	WEST_IN_PLOT("Left"),
	NORTH_WEST_IN_PLOT("Upper left"),
	
	;
	
	private final String caption;
	
	private PlotColorLegendPosition(String caption) {
		this.caption = caption;
	}
	
	public String getCaption() {
		return caption;
	}
	
	@Override
	public String toString() {
		return caption;
	}

	public boolean isAlignedLeft() {
		return this == SOUTH_WEST_IN_PLOT || this == WEST_IN_PLOT || this == NORTH_WEST_IN_PLOT;
	}
	
	public static List<PlotColorLegendPosition> getAll() {
		return Arrays.asList(values());
	}
	
}
