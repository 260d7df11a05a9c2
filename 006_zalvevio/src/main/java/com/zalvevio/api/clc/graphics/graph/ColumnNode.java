/*
 * Draws one data series as vertical columns on a discrete x axis, one column per data index inside
 * the horizontal range, with dots painted over them. Columns of several series share each x
 * position side by side, each shifted by its own offset in column widths. redraw rebuilds the
 * rectangle children from the current plot setting, while internalDraw paints the dots directly.
 * setAxes and setOrigin must be called before either method, since both read the axes and originY.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.components.RectangleNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.function.SingleFunctionPlotSetting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
  DiscreteAxis SeriesType drawing node.
 */

public class ColumnNode extends ChildDrawingNode implements GraphContentInterface {

	private Color columnColor;
	private Color dotColor;
	private LineWidth lineWidth = LineWidth.MEDIUM;
	private LineType lineType = LineType.LINE;
	private DotType dotType = DotType.NONE;
	private DataSeries dataSeries;
	private double originY;
	private final PlotSettings plotSettings;
	private final SingleFunctionPlotSetting plotSetting;
	private RectangleNode columnRect;
	private double columnWidth;
	private double offsetX;
	private DiscreteAxisNode xAxis;
	private AxisNode yAxis;

	public ColumnNode(DataSeries dataSeries, PlotSettings plotSettings, SingleFunctionPlotSetting plotSetting, double columnWidth, int dataSeriesCount, int dataSeriesIndex) {
		this.dataSeries = dataSeries;
		this.plotSettings = plotSettings;
		this.plotSetting = plotSetting;
		this.columnWidth = columnWidth;
		// Centres the group of columns on each tick; with 3 series the offsets are -1.5, -0.5 and
		// 0.5 column widths for indices 0, 1 and 2.
		this.offsetX = dataSeriesIndex - dataSeriesCount / 2.0;
	}

	@Override
	public void redraw() {

		// Clears earlier rectangles so that repeated redraws do not stack columns.
		removeAllChildren();

		this.columnColor = plotSetting.getLineColor();
		this.dotType = plotSetting.getDotType();
		this.dotColor = plotSetting.getDotColor();
		this.lineWidth = plotSetting.getLineWidth();
		this.lineType = plotSetting.getLineType();

		Stroke stroke = lineType.createStroke(lineWidth);

		AxisRange horRange = plotSettings.getHorRange();
		// The range bounds are truncated to integer data indices; the end index is included by the
		// loop below.
		int xDataStart = (int)horRange.getMin();
		int xDataEnd = (int)horRange.getMax();

		double startY;
		// Half the line width is converted from device to unit coordinates so the stroke stays
		// inside the column bounds; a width of 2 with a scale of 100 gives 0.01.
		double heightAdjust = lineWidth.getWidth() / 2.0 / scaleY;
		double widthAdjust = lineWidth.getWidth() / 2.0 / scaleX;

		startY = originY + yAxis.getZeroTickPosition() - heightAdjust;

		// The index is clamped to 0 and to the series length; for a range of 2 to 5 and a series
		// length of 4, only i = 2 and 3 are drawn.
		for (int i = Math.max(xDataStart,0); i < Math.min(xDataEnd + 1,dataSeries.getLength()); i++) {
			// Tick positions count from the first index in range, so index xDataStart sits at tick
			// 0.
			double x = xAxis.getPosition(i - xDataStart);
			double dataY = dataSeries.getY(i);
			double y = originY - dataY * yAxis.getUnitStepSize();							

			// Draw the column
			if (y < startY) {
				// A column is added only when its top lies above the zero baseline, so values at
				// or below zero get no column; the top is clamped to 0.
				this.columnRect = new RectangleNode(x + offsetX * columnWidth + widthAdjust,x + (offsetX + 1) * columnWidth - widthAdjust,startY,Math.max(0,y + heightAdjust));
				columnRect.setFillColor(columnColor);
				columnRect.setFrameColor(columnColor);
				columnRect.setStroke(stroke);
				addChild(columnRect);
			}
		}
		repaint();
	}

	@Override
	public void setOrigin(double x, double y) {
		// Only the y origin is used; the x origin is ignored.
		originY = y;
	}

	@Override
	public void setAxes(AxisNode x, AxisNode y) {
		// The x axis must be a DiscreteAxisNode, otherwise this cast throws ClassCastException.
		this.xAxis = (DiscreteAxisNode)x;
		this.yAxis = y;
	}

	@Override
	protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
		AffineTransform transform = g2d.getTransform();
		g2d.setColor(dotColor);
		AxisRange horRange = this.plotSettings.getHorRange();
		int xDataStart = (int)horRange.getMin();
		int xDataEnd = (int)horRange.getMax();

		for (int i = Math.max(xDataStart,0); i < Math.min(xDataEnd + 1,dataSeries.getLength()); i++) {
			// Each dot sits at the horizontal centre of its column, (offsetX + 0.5) column widths
			// from the tick, scaled into device units.
			double x = (xAxis.getPosition(i - xDataStart) + (offsetX + 0.5) * columnWidth) * scaleX;
			double dataY = dataSeries.getY(i);
			double y = (originY - dataY * yAxis.getUnitStepSize()) * scaleY;

			// Draw the dot
			if (0 <= y) {
				// Dots whose y falls above the top edge (below 0) are skipped.
				g2d.translate(x,y);
				dotType.draw(g2d);
				// Restoring the saved transform after each dot keeps the translations from adding
				// up.
				g2d.setTransform(transform);
			}
		}
		return DrawingResult.NORMAL;
	}
}
