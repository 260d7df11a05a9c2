/*
 * Builds a BarChartConnectionsVerticalLayout lazily from the stored environment, position strategy
 * and group holder, then returns the same instance on every call until reset drops it.
 */
package com.zalvevio.api.clc.graphics.barchart;

public class BarChartConnectionsVerticalLayoutHolder {

    private final BarChartDrawingEnvironment environment;
    private final BarChartPositionStrategy positionStrategy;
    private final GroupToSeriesHolder groupToSeriesHolder;
    
    private BarChartConnectionsVerticalLayout cachedLayout;
    
    public BarChartConnectionsVerticalLayoutHolder(
            BarChartDrawingEnvironment environment,
            BarChartPositionStrategy positionStrategy,
            GroupToSeriesHolder groupToSeriesHolder) {
        super();
        this.environment = environment;
        this.positionStrategy = positionStrategy;
        this.groupToSeriesHolder = groupToSeriesHolder;
    }

    public BarChartConnectionsVerticalLayout getLayout() {
        if (cachedLayout == null) {
            cachedLayout = new BarChartConnectionsVerticalLayout(environment, positionStrategy, groupToSeriesHolder);
        }
        return cachedLayout;
    }
    
    /**
     * Call this after the connections or inputs change; the next getLayout then computes a fresh
     * layout.
     */
    public void reset() {
        cachedLayout = null;
    }
    
}
