/*
 * Keeps the last built SankeyPlotAdjacentFlows and rebuilds it only when no state is stored yet or
 * the accessor reports the stored state is no longer current.
 */
package com.zalvevio.api.clc.graphics.sankey;

import com.zalvevio.api.base.process.Activity;

public class SankeyPlotAdjacentFlowsCache {

    private SankeyPlotAdjacentFlows flows;
    private SankeyPlotUpToDateState flowsForState;
    
    public SankeyPlotAdjacentFlowsCache() {
    }

    public SankeyPlotAdjacentFlows getFlows(SankeyPlotAccessor accessor, Activity activity) {
        if (flowsForState == null || !accessor.isUpToDate(flowsForState)) {
            // The state is read before the build and stored only after create returns, so if
            // create throws, the previous flows and state stay in place.
            SankeyPlotUpToDateState upToDateState = accessor.getUpToDateState();
            flows = SankeyPlotAdjacentFlows.create(accessor, activity);
            flowsForState = upToDateState;
        }
        return flows;
    }
    
    public void ensureUpToDate(SankeyPlotAccessor accessor, Activity activity) {
        getFlows(accessor, activity);
    }
}
