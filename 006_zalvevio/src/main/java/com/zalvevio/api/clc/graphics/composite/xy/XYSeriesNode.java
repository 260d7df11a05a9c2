/*
 * A PointNode for scatter plots. It fixes the X step at 1, so the step does not change with the
 * series length or the scale, and it prefixes tooltips with per-point names when the series
 * setting supplies them.
 */
package com.zalvevio.api.clc.graphics.composite.xy;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.composite.XYScatterSeriesSetting;
import com.zalvevio.api.clc.graphics.graph.PointNode;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDot;

/**
 * Implementation for "dot plots"
 *
 */
public class XYSeriesNode extends PointNode {

	private final XYScatterSeriesSetting seriesSetting;

	public XYSeriesNode(final DataSeries dataSeries, final AxisRange horRange, final AxisRange verRange, SinglePlotSettingWithDot plotSetting, final XYScatterSeriesSetting seriesSetting) {
		super(dataSeries, horRange, verRange, plotSetting);
		this.seriesSetting = seriesSetting;
	}

	/**
	 * Ignores both arguments and always returns 1.
	 */
	@Override
	protected int getXStep(int dataSeriesLength, double scaleX) {
		return 1;
	}

	@Override
	public String getToolTip(int index) {
		// The names array is read at the same index as the data point, so it needs an entry at
		// every index asked for; without names, the inherited tooltip is used.
		if (seriesSetting.hasDataPointNames()) {
			final String[] dataPointNames = seriesSetting.getDataPointNames();
			return dataPointNames[index] + ": " + getFormattedXandY(index); 
		} else {
			return super.getToolTip(index);
		}
	}
}
