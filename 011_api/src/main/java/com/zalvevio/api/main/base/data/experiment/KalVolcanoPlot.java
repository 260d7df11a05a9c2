package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;

/**
 * Adds nothing to MAScatterPlot. It is a distinct type, and the title is passed through unchanged.
 */
public class KalVolcanoPlot extends MAScatterPlot {
    
    /**
     * Constructor
     * @param title title of the plot
     */
    public KalVolcanoPlot(final String title) {
        super(title);
    }

}
