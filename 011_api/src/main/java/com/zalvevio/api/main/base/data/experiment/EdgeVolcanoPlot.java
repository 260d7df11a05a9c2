/*
 * MAScatterPlot subtype under its own class name; it only passes the title to the parent.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;

public class EdgeVolcanoPlot extends MAScatterPlot {

    public EdgeVolcanoPlot(String title) {
        super(title);
    }

}
