/*
 * Builds export graphics for a plot. createGraphics casts the input object to Plot, asks the
 * subclass for a drawing-nodes provider built from the input's application context and that plot,
 * then wraps the root drawing nodes in the export output.
 */
package com.zalvevio.base;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportInput;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportOutput;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportProvider;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.graph.PlotDrawingNodesProvider;

public abstract class AbstractPlotExportProvider implements HeadlessPlotExportProvider {

	/**
	 * Called once per createGraphics call; the returned provider is then asked to draw the same
	 * plot it was built with.
	 */
	protected abstract PlotDrawingNodesProvider createDrawingNodesProvider(ApplicationContext applicationContext,
			Plot plot);

	@Override
	public HeadlessPlotExportOutput createGraphics(HeadlessPlotExportInput input) {
		Plot object = (Plot) input.getObject();
		PlotDrawingNodesProvider drawingNodesProvider = createDrawingNodesProvider(input.getApplicationContext(),
				object);
		RootDrawingNode[] graphics = drawingNodesProvider.getGraphics(object);
		return new HeadlessPlotExportOutput(graphics);
	}

}
