/*
 * Serves the items of a discrete axis from the accessor's first data series, which the constructor
 * requires to be associative and keeps for all later calls. With no series the stored series is
 * null and the item count is zero.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotAsserts;

/**
 * Discrete axis input backed by a plot accessor.
 * <p>
 * The domain information is taken from the first series, since
 * all series should have the same domains.
 */
public class PlotAccessorAsDiscreteAxisInput  extends PlotAccessorAsAxisInput
implements DiscreteAxisInput {

    protected final AssociativeDataSeries dataSeries;

    public PlotAccessorAsDiscreteAxisInput(PlotAccessor plotAccessor, boolean horizontal)
            throws IllegalArgumentException {
        super(plotAccessor, horizontal);
        if (this.plotAccessor.getSeriesCount() > 0) {
            FunctionPlotAsserts.assertHistogramsHaveSameDomains();
            DataSeries ds = this.plotAccessor.getSeries(0);
            // Only the first series is type-checked; later series are not inspected here.
            if (!(ds instanceof AssociativeDataSeries)) {
                throw new IllegalArgumentException("Data must be associative");
            }

            this.dataSeries = (AssociativeDataSeries) ds;

        } else {
            this.dataSeries = null;
        }
    }

    @Override
    public int getItemCount() {
        if (this.dataSeries == null) {
            return 0;
        }
        return this.dataSeries.getLength();
    }

    /**
     * Requires at least one series: with none, dataSeries is null and this call and getX fail, so
     * callers should check getItemCount first.
     */
    @Override
    public String getItemName(int itemIndex) {
        return this.dataSeries.getXLabel(itemIndex);
    }

    @Override
    public double getX(int itemIndex) {
        return this.dataSeries.getX(itemIndex);
    }
}
