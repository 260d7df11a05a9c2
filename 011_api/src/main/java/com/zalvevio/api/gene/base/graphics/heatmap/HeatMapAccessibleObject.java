/*
 * A ClcObject that can supply a HeatMapAccessor for its heat map data.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.free.datatypes.ClcObject;

public interface HeatMapAccessibleObject extends ClcObject {
    HeatMapAccessor getHeatMapAccessor();
}
