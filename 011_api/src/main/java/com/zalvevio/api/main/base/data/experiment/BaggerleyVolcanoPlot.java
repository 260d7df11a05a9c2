package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;

/**
 * Scatter plot used as the Baggerley test volcano plot.
 */
public class BaggerleyVolcanoPlot extends MAScatterPlot {
	/**
	 * Passes the title unchanged to the MAScatterPlot constructor.
	 */
	public BaggerleyVolcanoPlot(String title) {
		super(title);
	}
}
