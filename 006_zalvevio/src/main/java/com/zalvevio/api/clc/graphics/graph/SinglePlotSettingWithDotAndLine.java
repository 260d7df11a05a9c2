package com.zalvevio.api.clc.graphics.graph;

import java.awt.Color;

/**
 * An abstraction for extended settings, where dot and line colors may differ.
 *
 */
public interface SinglePlotSettingWithDotAndLine extends SinglePlotSettingWithDot, SinglePlotSettingWithLine {

    /**
     * Both colors fall back to getColor, so dots and lines match unless one is overridden.
     */
    default Color getDotColor() {
        return getColor();
    }

    default Color getLineColor() {
        return getColor();
    }


}
