/*
 * Adds no behavior of its own: it passes the series, both axis ranges and a dot-and-line setting
 * to CurveNode, which does all the drawing.
 */
package com.zalvevio.api.clc.graphics.composite.line;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.graphics.graph.CurveNode;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDotAndLine;

public class LineDotSeriesNode extends CurveNode {
	public LineDotSeriesNode(final DataSeries dataSeries, final AxisRange horRange, final AxisRange verRange, SinglePlotSettingWithDotAndLine plotSetting) {
		super(dataSeries, horRange, verRange, plotSetting);
	}
}
