/*
 * Supplies the long running executor on which SankeyPlotHolder schedules plot recomputations.
 */
package com.zalvevio.api.clc.graphics.sankey;

import com.zalvevio.api.clc.util.executor.LongRunningExecutor;

public interface SankeyPlotHolderEnvironment {

    public LongRunningExecutor getExecutor();
    
}
