/*
 * Callbacks for plot changes: three receive the plot accessor, two of them also the affected
 * series, while legendChanged gets only the series index and the new name.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.clc.graphics.graph.PlotAccessor;

public interface PlotListener {

	public abstract void plotChanged ( PlotAccessor plotAccessor );
	public abstract void xTitleChanged ( PlotAccessor plotAccessor, DataSeries ds );
	public abstract void yTitleChanged ( PlotAccessor plotAccessor, DataSeries ds );
    public abstract void legendChanged( int seriesIndex, String newName);
}
