package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;

/**
 * Continuous axis input backed by a plot accessor.
 */
public class PlotAccessorAsContinuousAxisInput extends PlotAccessorAsAxisInput
implements ContinuousAxisInput {

    public PlotAccessorAsContinuousAxisInput(PlotAccessor plotAccessor, boolean horizontal) {
        super(plotAccessor, horizontal);
    }

     /**
     * Gets the largest length any single series maintains.
     *
      * @return The computed value
    */
    @Override
    public int getValueCount() {
        // This is the longest series, not the total: lengths 3 and 5 give 5. No series gives 0.
        int max = 0;
        for (int i = 0; i < this.plotAccessor.getSeriesCount(); ++i) {
            DataSeries ds = this.plotAccessor.getSeries(i);
            max = Math.max(max, ds.getLength());
        }

        return max;
    }

}
