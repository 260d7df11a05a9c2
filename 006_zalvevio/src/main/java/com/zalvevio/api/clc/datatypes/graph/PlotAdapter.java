/*
 * Implements every PlotListener callback as an empty method, so a subclass overrides only the
 * notifications it needs and ignores the rest.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.clc.graphics.graph.PlotAccessor;

public class PlotAdapter
	implements PlotListener {

	public PlotAdapter () {
		super();
	}

	@Override
	public void plotChanged ( PlotAccessor plotAccessor ) { }

	@Override
	public void xTitleChanged ( PlotAccessor plotAccessor, DataSeries ds ) { }

	@Override
	public void yTitleChanged ( PlotAccessor plotAccessor, DataSeries ds ) { }

    @Override
    public void legendChanged( int seriesIndex, String newName) {}
}
