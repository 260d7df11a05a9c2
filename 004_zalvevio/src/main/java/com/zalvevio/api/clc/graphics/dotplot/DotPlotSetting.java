/*
 * Exposes a dot plot's color gradient model and lets callers set the gradient's start and end
 * values.
 */
package com.zalvevio.api.clc.graphics.dotplot;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;

public interface DotPlotSetting {

    ColorGradientModel getColorGradientModel();

    void setColorGradientStart(float cgStart);

    void setColorGradientEnd(float cgEnd);
}
