/*
 * Shared drawing for line series that differ only in orientation. redraw copies color, line width
 * and line type from the setting and then repaints. internalDraw applies the color, builds a
 * stroke from the type and width, and hands the geometry to the subclass's drawLines.
 */
package com.zalvevio.api.clc.graphics.composite.line;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.common.ContinuousAxisPlotSeriesNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithLine;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Common implementation of vertical and horizontal line series
 *
 */
public abstract class AbstractLineSeriesNode extends ContinuousAxisPlotSeriesNode {
	protected final DataSeries dataSeries;
	protected final SinglePlotSettingWithLine plotSetting;
	protected Color color;
	/**
	 * These defaults apply until redraw first reads the setting.
	 */
	protected LineWidth lineWidth = LineWidth.MEDIUM;
	protected LineType lineType = LineType.LINE;

	public AbstractLineSeriesNode(final DataSeries dataSeries, final SinglePlotSettingWithLine plotSetting) {
		this.dataSeries = dataSeries;
		this.plotSetting = plotSetting;
	}

	@Override
	public void redraw() {
		color = plotSetting.getColor();
		lineWidth = plotSetting.getLineWidth();
		lineType = plotSetting.getLineType();
		repaint();
	}

	@Override
	protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
		
		// A null color leaves the current g2d color unchanged.
		if (color != null) {
			g2d.setColor(color);
		}
		// The stroke is rebuilt on every draw from the values that redraw last cached.
		final Stroke stroke = lineType.createStroke(lineWidth);
		g2d.setStroke(stroke);
		
		drawLines(g2d);
		
		return DrawingResult.NORMAL;
	}
	
	/**
	 * Lines are drawn according to orientation
	 * @param g2d Graphics2D
	 */
	protected abstract void drawLines(Graphics2D g2d);

}
