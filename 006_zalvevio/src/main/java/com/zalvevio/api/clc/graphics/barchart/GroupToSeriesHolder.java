package com.zalvevio.api.clc.graphics.barchart;

/**
 * Uses a {@link BarChartDrawingEnvironment} to obtain the {@link GroupToSeries} used for drawing connections and averages. It also caches
 * the result avoiding the need to recalculate {@link GroupToSeries objects} if the underlying series doesn't change.
 * 
 *
 */
public class GroupToSeriesHolder {
    
    private final BarChartDrawingEnvironment environment;

    private GroupToSeries cachedGroupToSeries;
    private BarChartUpToDateState cachedForUpToDateState;
    
    public GroupToSeriesHolder(BarChartDrawingEnvironment environment) {
        this.environment = environment;
    }
    
    public GroupToSeries getGroupToSeries() {
        final BarChartAccessor barChartAccessor = environment.getBarChartAccessor();
        // The state is null only before the first call, so the first call always computes.
        if(cachedForUpToDateState != null && barChartAccessor.isUpToDate(cachedForUpToDateState)) {
            return cachedGroupToSeries;
        } else {
            // The state is read before the series are computed, so a change made while computing
            // leaves the cache tagged with the older state and it is rebuilt on the next call.
            final BarChartUpToDateState upToDateState = barChartAccessor.getUpToDateState();
            cachedGroupToSeries = GroupToSeries.getGroupToSeries(barChartAccessor);
            cachedForUpToDateState = upToDateState;
            return cachedGroupToSeries;
        }
        
    }
}
