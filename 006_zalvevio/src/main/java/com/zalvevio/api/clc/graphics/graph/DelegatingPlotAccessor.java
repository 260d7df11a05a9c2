/*
 * Forwards each plot query it defines (titles, series, axis properties and ranges, legend flag and
 * global data bounds) unchanged to the accessor returned by getDelegate(). A subclass supplies the
 * delegate and can override a single method to change one answer while the rest pass through. No
 * state is held here, and every call fetches the delegate again.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.PlotAxisProperties;

public abstract class DelegatingPlotAccessor implements PlotAccessor {
    @Override
    public String getTitle() {
        return getDelegate().getTitle();
    }

    @Override
    public String getXTitle() {
        return getDelegate().getXTitle();
    }

    @Override
    public String getYTitle() {
        return getDelegate().getYTitle();
    }

    @Override
    public DataSeries getSeries(int dataSeriesIndex) {
        return getDelegate().getSeries(dataSeriesIndex);
    }

    @Override
    public int getSeriesCount() {
        return getDelegate().getSeriesCount();
    }

    @Override
    public String getIdentifyingString() {
        return getDelegate().getIdentifyingString();
    }

    @Override
    public PlotAxisProperties getAxisPropertiesX() {
        return getDelegate().getAxisPropertiesX();
    }

    @Override
    public AxisRange getPreferredAxisRangeX() {
        return getDelegate().getPreferredAxisRangeX();
    }

    @Override
    public PlotAxisProperties getAxisPropertiesY() {
        return getDelegate().getAxisPropertiesY();
    }

    @Override
    public AxisRange getPreferredAxisRangeY() {
        return getDelegate().getPreferredAxisRangeY();
    }

    @Override
    public boolean alwaysShowLegend() {
        return getDelegate().alwaysShowLegend();
    }

    @Override
    public double getGlobalMinX() {
        return getDelegate().getGlobalMinX();
    }

    @Override
    public double getGlobalMaxX() {
        return getDelegate().getGlobalMaxX();
    }

    @Override
    public double getGlobalMinY() {
        return getDelegate().getGlobalMinY();
    }

    @Override
    public double getGlobalMaxY() {
        return getDelegate().getGlobalMaxY();
    }

    /**
     * This is called on every forwarded query and is not cached, so a subclass may switch the
     * target between calls. A null result makes the forwarding methods throw NullPointerException.
     */
    protected abstract PlotAccessor getDelegate();
}
