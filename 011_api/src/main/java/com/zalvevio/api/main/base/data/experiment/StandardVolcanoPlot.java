package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;

/**
 * A volcano plot; adds nothing to {@link MAScatterPlot}.
 */
public class StandardVolcanoPlot extends MAScatterPlot {

    /**
     * Passes only the title on; all plotting behaviour comes from MAScatterPlot.
     */
    public StandardVolcanoPlot(String title) {
        super(title);
    }

    
    
}
