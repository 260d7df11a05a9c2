/*
 * Connects histogram drawing to the plot export path. It accepts only Histogram objects, and for
 * each plot it pairs a new HistogramDrawingNodesProvider with a headless environment built from
 * the application context and that plot.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.math.basicstats.Histogram;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.base.AbstractPlotExportProvider;
import com.zalvevio.base.HeadlessPlotEnvironment;

public class HistogramNodesProviderFactory extends AbstractPlotExportProvider {


    public boolean supports(ClcObject object) {
	    return object instanceof Histogram;
    }
   @Override
	        protected AbstractPlotDrawingNodesProvider<?> createDrawingNodesProvider(ApplicationContext applicationContext,
						                                         Plot plot) {
		return new HistogramDrawingNodesProvider(new HistogramProviderEnvironment(applicationContext, plot));
	}

	/**
	 * Adds nothing to HeadlessPlotEnvironment beyond declaring the histogram environment
	 * interface, which is what lets the histogram provider accept it.
	 */
	private static class HistogramProviderEnvironment extends HeadlessPlotEnvironment implements HistogramDrawingNodesProvider.DrawingNodesEnvironment {
		public HistogramProviderEnvironment(ApplicationContext context, Plot plot) {
			super(context, plot);
		}
	}

}
