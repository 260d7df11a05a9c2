/*
 * Adapts the metadata legend base class to export by giving it the width and height from the
 * export's screen size and the accessor of the heat map being exported.
 */
package com.zalvevio.main.base.graph.export;

import com.zalvevio.api.gene.base.graphics.heatmap.AbstractHeatMapMetadataLegendNodeEnvironment;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapAccessor;

class HeatMapExportMetadataLegendNodeEnvironment extends AbstractHeatMapMetadataLegendNodeEnvironment {
    private final HeatMapScreenSize screenSize;
    private final HeatMapAccessor heatMapAccessor;

    public HeatMapExportMetadataLegendNodeEnvironment(HeatMapAccessor heatMapAccessor, HeatMapScreenSize screenSize) {
        this.heatMapAccessor = heatMapAccessor;
        this.screenSize = screenSize;
    }
   

    /**
     * The container size is read from screenSize on each call and is not copied at construction.
     */
    @Override
    public double getContainerHeight() {
        return screenSize.getHeight();
    }

    @Override
    public double getContainerWidth() {
        return screenSize.getWidth();
    }

    @Override
    protected HeatMapAccessor getHeatMapAccessor() {
        return heatMapAccessor;
    }
}
