/*
 * Forwards series-setting lookups to a subclass-supplied delegate; getDelegate is narrowed to
 * CompositePlotAccessor so the series index passes straight through.
 */
package com.zalvevio.api.clc.graphics.composite;

import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlotSeriesSetting;
import com.zalvevio.api.clc.graphics.graph.DelegatingPlotAccessor;

public abstract class DelegatingCompositePlotAccessor extends DelegatingPlotAccessor implements CompositePlotAccessor {
    @Override
    protected abstract CompositePlotAccessor getDelegate();

    @Override
    public CompositePlotSeriesSetting getSeriesSetting(final int seriesIndex) {
        return getDelegate().getSeriesSetting(seriesIndex);
    }

}
