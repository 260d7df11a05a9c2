package com.zalvevio.api.clc.graphics.barchart.support;

import com.zalvevio.api.clc.graphics.barchart.connections.BarChartConnectionLegendSorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implementation of a {@link BarChartConnectionLegendSorter} which returns a copy of the given indicators in the order of the given collection.
 * 
 *
 */
public class DefaultBarChartConnectionLegendSorter implements BarChartConnectionLegendSorter {
    
    /**
     * Stateless, so one shared instance serves all callers.
     */
    public static final BarChartConnectionLegendSorter DEFAULT_INSTANCE = new DefaultBarChartConnectionLegendSorter();
    
    @Override
    public List<String> getOrdered(Collection<String> unorderedIndicators) {       
        // A new list on each call, so callers may modify it without touching the input; order
        // follows the collection's iteration order.
        return new ArrayList<>(unorderedIndicators);
    }

}
