/*
 * Gives side panel models on-demand access to the current heat map accessor.
 */
package com.zalvevio.api.main.editors.heatmap;

import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapAccessor;

public interface HeatMapAccessorSource {

    public HeatMapAccessor getHeatMapAccessor();

}
