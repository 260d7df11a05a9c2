/*
 * Draws one data series as connected line segments, using the model's dot colour, on top of the
 * point handling inherited from PointNode. The stroke comes from the constructor's line type at
 * medium width.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;

public class BoxPlotNode extends PointNode implements GraphContentInterface
{
	private LineWidth lineWidth = LineWidth.MEDIUM;
	private Color lineColor;
	private LineType lineType = LineType.LINE;

	public BoxPlotNode(DataSeries dataSeries, AxisRange horRange, AxisRange verRange, DefaultSingleSeriesSidePanelModel model)
	{
		super(dataSeries, horRange, verRange, model);
	}

	public BoxPlotNode(DataSeries dataSeries, AxisRange horRange, AxisRange verRange, DefaultSingleSeriesSidePanelModel model, LineType lineType)
	{
		super(dataSeries, horRange, verRange, model);
		this.lineType = lineType;
	}

	@Override
	public void redraw()
	{
		// The colour is read before the inherited redraw, so segments drawn afterwards use the
		// model's current dot colour.
		lineColor = model.getDotColor();
		super.redraw();
	}

	/**
	 * Draws line segments from the point at index h to every following point up to endIndex,
	 * alternately moving the segment's second and first end point.
	 */
	@Override
	protected void draw(Graphics2D g0, int startIndex, int h, int endIndex)
	{
		{
			int delta = 1;
			Stroke stroke = lineType.createStroke(lineWidth);
			// When the line type gives no stroke, nothing is drawn for this range.
			if (stroke != null)
			{
				g0.setColor(lineColor);
				g0.setStroke(stroke);
				double x0 = dataSeries.getX(h);
				double y0 = dataSeries.getY(h);
				Line2D.Double l = new Line2D.Double(getDrawXForDataSeriesX(x0), getDrawYForDataSeriesY(y0), 0, 0);
				boolean bb = true;
				for (int t = h + delta; t <= endIndex; t += delta)
				{
					double x = dataSeries.getX(t);
					double y = dataSeries.getY(t);
					// With one reused Line2D, each step replaces the older end point, so every
					// drawn segment joins points t-1 and t; for h = 0 the segments are 0-1, 2-1
					// and 2-3, which together form one polyline.
					if (bb)
					{
						l.setLine(l.getX1(), l.getY1(), getDrawXForDataSeriesX(x), getDrawYForDataSeriesY(y));
					} else
					{
						l.setLine(getDrawXForDataSeriesX(x), getDrawYForDataSeriesY(y), l.getX2(), l.getY2());
					}
					g0.draw(l);
					bb = !bb;
				}
			}
		}
	}
}
