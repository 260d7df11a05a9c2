/*
 * Caches SankeyPlotContinuousFlows built for one flow start stack index. It rebuilds when nothing
 * is stored yet, when the accessor reports the stored state is no longer current, or when a
 * different start index is requested.
 */
package com.zalvevio.api.clc.graphics.sankey;

import com.zalvevio.api.base.process.Activity;

public class SankeyPlotContinuousFlowsCache {

    private SankeyPlotContinuousFlows flows;
    private SankeyPlotUpToDateState flowsForState;
    /**
     * Together with a null state, -1 marks an empty cache; the null-state check forces the first
     * build whatever index is asked for.
     */
    private int flowsForFlowStartStackIndex = -1;
    
    public SankeyPlotContinuousFlowsCache() {
    }

    public SankeyPlotContinuousFlows getFlows(SankeyPlotAccessor accessor, int flowStartStackIndex, Activity activity) {
        if (flowsForState == null || !accessor.isUpToDate(flowsForState) || flowStartStackIndex != flowsForFlowStartStackIndex) {
            SankeyPlotUpToDateState upToDateState = accessor.getUpToDateState();
            flows = SankeyPlotContinuousFlows.create(accessor, flowStartStackIndex, activity);
            flowsForState = upToDateState;
            flowsForFlowStartStackIndex = flowStartStackIndex;
        }
        return flows;
    }
    
    /**
     * Only one result is kept, so alternating between two start indexes rebuilds on every call.
     */
    public void ensureUpToDate(SankeyPlotAccessor accessor, int flowStartStackIndex, Activity activity) {
        getFlows(accessor, flowStartStackIndex, activity);
    }
}
