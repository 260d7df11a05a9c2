/*
 * Holds one series' dot color and dot type. Both are looked up by series index once, at
 * construction, and then returned unchanged.
 */
package com.zalvevio.base.graphics.graph.headless;

import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.graphics.graph.DotSeriesCommons;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDot;
import com.zalvevio.api.clc.graphics.graph.SingleSeriesCommons;

import java.awt.Color;

public class HeadlessSinglePlotSettingWithDot implements SinglePlotSettingWithDot {
    private final Color dotColor;
    private final DotType dotType;

    public HeadlessSinglePlotSettingWithDot(int index) {
        dotColor = SingleSeriesCommons.getColor(index);
        dotType = DotSeriesCommons.getDotType(index);
    }

    @Override
    public Color getColor() {
        return dotColor;
    }

    @Override
    public DotType getDotType() {
        return dotType;
    }
}
