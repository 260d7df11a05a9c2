/*
 * Forwards data-point name requests to a subclass-supplied delegate, narrowing the delegate's type
 * so the MA-specific method can be called.
 */
package com.zalvevio.api.clc.graphics.ma;

import com.zalvevio.api.clc.graphics.graph.DelegatingPlotAccessor;

public abstract class DelegatingMAScatterPlotAccessor extends DelegatingPlotAccessor implements MAScatterPlotAccessor {

	@Override
	protected abstract MAScatterPlotAccessor getDelegate();

	@Override
	public String[] getDataPointNames() {
		return getDelegate().getDataPointNames();
	}

}
