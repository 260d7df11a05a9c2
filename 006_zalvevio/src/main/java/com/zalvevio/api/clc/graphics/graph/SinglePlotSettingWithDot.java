/*
 * Adds a dot type to the single-plot color and legend settings.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.editors.graph.DotType;

public interface SinglePlotSettingWithDot extends SinglePlotSetting {

    /**
     * Gets the dot type.
     */
    DotType getDotType();
}
