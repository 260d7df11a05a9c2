/*
 * Exports an MA scatter plot: createDrawingNodesProvider wraps the plot in an environment and
 * gives it to the MA scatter plot drawing-nodes provider.
 */
package com.zalvevio.base;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.ma.MAScatterPlotDrawingNodesProvider;
import com.zalvevio.api.free.datatypes.ClcObject;

public class MAScatterPlotExportProvider extends AbstractPlotExportProvider {

	@Override
	public boolean supports(ClcObject object) {
		return object instanceof MAScatterPlot;
	}

	@Override
	protected AbstractPlotDrawingNodesProvider<?> createDrawingNodesProvider(
			ApplicationContext applicationContext, Plot plot) {
		MAScatterPlotEnvironment environment = new MAScatterPlotEnvironment(applicationContext, plot);
		return new MAScatterPlotDrawingNodesProvider(environment);
	}

	/**
	 * Adds no behaviour of its own. It inherits every setting and callback from
	 * HeadlessPlotEnvironment, so the plot's preferred axis ranges and the default legend rule
	 * apply.
	 */
	private static class MAScatterPlotEnvironment extends HeadlessPlotEnvironment implements
			MAScatterPlotDrawingNodesProvider.MAScatterPlotDrawingNodesProviderEnvironment {

		public MAScatterPlotEnvironment(ApplicationContext applicationContext, Plot plot) {
			super(applicationContext, plot);
		}

	}

}
