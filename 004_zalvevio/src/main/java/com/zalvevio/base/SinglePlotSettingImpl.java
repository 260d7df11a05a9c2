/*
 * Holds styling for one series, chosen by index. The constructor looks up the dot colour and dot
 * type once, and the getters return those stored values.
 */
package com.zalvevio.base;

import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSetting;
import com.zalvevio.api.clc.graphics.graph.SingleSeriesCommons;

import java.awt.Color;

public class SinglePlotSettingImpl implements SinglePlotSetting {

	private final Color color;
	private final DotType dotType;

	public SinglePlotSettingImpl(int index) {
		color = SingleSeriesCommons.getDotColor(index);
		dotType = SingleSeriesCommons.getDotType(index);
	}

	@Override
	public Color getDotColor() {
		return color;
	}

	@Override
	public DotType getDotType() {
		return dotType;
	}

}
