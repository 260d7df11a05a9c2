package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.clc.graphics.graph.PlotMutationContext;

/**
 * The default throws, so callers should ask only environments that support plot editing.
 */
public interface DrawingNodeEnvironmentWithPlotMutationContext extends DrawingNodeEnvironment {

	/**
	 * May be overridden by environments that support
	 * editing of plot size and location.
	 * 
	 * @return the plot mutation context
	 */
	default PlotMutationContext getPlotMutationContext() {
		throw new UnsupportedOperationException("Did not expect");
	}

}
