/*
 * Draws one horizontal line at each data point's Y value and ignores X entirely.
 */
package com.zalvevio.api.clc.graphics.composite.line;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithLine;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;

public class HorizontalLineSeriesNode extends AbstractLineSeriesNode {
	
	public HorizontalLineSeriesNode(DataSeries dataSeries, SinglePlotSettingWithLine plotSetting) {
		super(dataSeries, plotSetting);
	}

	@Override
	protected void drawLines(Graphics2D g2d) {
		final int length = dataSeries.getLength();
		for (int i = 0; i < length; ++i) {
			final double valueY = dataSeries.getY(i);
			final double drawY = getDrawYForDataSeriesY(valueY);
			// Each line runs from 0 to the inherited scaleX, whatever the point's X value.
			final Line2D line = new Line2D.Double(0.0D, drawY, scaleX, drawY);
			g2d.draw(line);
		}
	}
	
}
