package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;

/**
 * Scatter plot used as the ANOVA volcano plot.
 */
public class AnovaVolcanoPlot extends MAScatterPlot {
	/**
	 * Passes the title unchanged to the MAScatterPlot constructor.
	 */
	public AnovaVolcanoPlot(String title) {
		super(title);
	}
}
