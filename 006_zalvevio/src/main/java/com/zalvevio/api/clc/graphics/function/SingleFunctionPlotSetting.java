/*
 * Gives default styling for one plotted function series. The line colour falls back to getColor,
 * and the dot type, line width and line type fall back to the FunctionSeriesCommons constants.
 */
package com.zalvevio.api.clc.graphics.function;

import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDotAndLine;

import java.awt.Color;

public interface SingleFunctionPlotSetting extends SinglePlotSettingWithDotAndLine {
	default Color getLineColor() {
		return getColor();
	}

	default DotType getDotType() {
		return FunctionSeriesCommons.DEFAULT_DOT_TYPE;
	}

	default LineWidth getLineWidth() {
		return FunctionSeriesCommons.DEFAULT_LINE_WIDTH;
	}

	default LineType getLineType() {
		return FunctionSeriesCommons.DEFAULT_LINE_TYPE;
	}
}
