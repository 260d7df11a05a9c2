/*
 * Combines the general, dot, line and dot-and-line setting interfaces into one type, so each
 * composite series exposes colour, dot type, line type and width whatever its plot type.
 */
package com.zalvevio.api.clc.graphics.composite;

import com.zalvevio.api.clc.graphics.graph.SinglePlotSetting;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDot;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDotAndLine;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithLine;

public interface CompositePlotSinglePlotSetting extends SinglePlotSetting, SinglePlotSettingWithDot, SinglePlotSettingWithLine, SinglePlotSettingWithDotAndLine {
}
