/*
 * Draws one vertical line at each data point's X value and ignores Y entirely.
 */
package com.zalvevio.api.clc.graphics.composite.line;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithLine;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;

public class VerticalLineSeriesNode extends AbstractLineSeriesNode {

	public VerticalLineSeriesNode(DataSeries dataSeries, SinglePlotSettingWithLine plotSetting) {
		super(dataSeries, plotSetting);
	}

	@Override
	protected void drawLines(Graphics2D g2d) {
		final int length = dataSeries.getLength();
		for (int i = 0; i < length; ++i) {
			final double valueX = dataSeries.getX(i);
			final double drawX = getDrawXForDataSeriesX(valueX);
			// Each line runs from 0 to the inherited scaleY, whatever the point's Y value.
			final Line2D line = new Line2D.Double(drawX, 0.0D, drawX, scaleY);
			g2d.draw(line);
		}
	}	

}
