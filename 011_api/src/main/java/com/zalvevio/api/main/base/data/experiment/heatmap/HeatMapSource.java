/*
 * Exposes a map of heat maps by key, plus string metadata looked up per HeatMapSourceMetaData key.
 */
package com.zalvevio.api.main.base.data.experiment.heatmap;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Map;

public interface HeatMapSource extends ClcObject {
    // Heat maps by their key
    public Map<Object, HeatMap> getHeatMaps();

    public String getHeatMapSourceMetaData(HeatMapSourceMetaData key);
}
