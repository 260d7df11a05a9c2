package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;

/**
 * Interface for settings for a single line plot.
 *
 */
public interface SinglePlotSettingWithLine extends SinglePlotSetting {

    /**
     * Gets the line width.
     */
    LineWidth getLineWidth();

    /**
     * Gets the line type.
     */
    LineType getLineType();
}
