package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.function.SingleFunctionPlotSetting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 *
 * A graphic node for drawing a curve.
 *
 *
 */
public class CurveNode extends PointNode implements GraphContentInterface {

	private Color curveColor;
	
	/** Line width of the plot */
	private LineWidth curveWidth = LineWidth.MEDIUM;
	
	/** Line type of the plot */
	private LineType curveType = LineType.LINE;
	
	private final SingleFunctionPlotSetting  functionPlotSetting;

	/**
	 * Constructs a new <code>CurveNode</code>.
	 * @param dataSeries the series with the data to draw
	 * @param functionPlotSetting the settings with the line color, width and type to use
	 */
	public CurveNode(DataSeries dataSeries, AxisRange horRange, AxisRange verRange, PointNodeEnvironment environment, SingleFunctionPlotSetting  functionPlotSetting) {
		super(dataSeries, horRange, verRange, functionPlotSetting, environment);
		this.functionPlotSetting = functionPlotSetting;
	}
	
	@Override
	public void redraw() {
		// Settings are copied into fields before super.redraw() so that any drawing it triggers
		// uses the current line color, width and type.
		curveColor = functionPlotSetting.getLineColor();
		curveWidth = functionPlotSetting.getLineWidth();
		curveType = functionPlotSetting.getLineType();
		super.redraw();
	}

	/**
	 * Draws the curve through every <code>step</code>-th data point.
	 * @param aGraphics the <code>graphics</code> to be drawn in
	 * @param step the index distance between connected data points
	 * @param firstIndex the index of the first data point
	 * @param lastIndex the index of the last data point
	 */
	@Override
	protected void draw(Graphics2D aGraphics, int step, int firstIndex, int lastIndex) {
		super.draw(aGraphics, step, firstIndex, lastIndex);
		// A null stroke means no curve line is drawn, so only what super.draw produced remains.
		Stroke s = curveType.createStroke(curveWidth);
		if (s != null) {
			aGraphics.setColor(curveColor);
			aGraphics.setStroke(s);

			// Without a vertical range there is no clipping and no culling by y; only segments
			// with NaN coordinates are skipped.
			if (verRange != null) {
				// Clip to the axis ranges. The top edge comes from verRange max, and the height is
				// draw y of min minus draw y of max.
				aGraphics.clip(
					new Rectangle2D.Double(
						getDrawXForDataSeriesX(horRange.getMin()),
						getDrawYForDataSeriesY(verRange.getMax()),
						getDrawXForDataSeriesX(horRange.getMax()) - getDrawXForDataSeriesX(horRange.getMin()),
						getDrawYForDataSeriesY(verRange.getMin()) - getDrawYForDataSeriesY(verRange.getMax())));
	
				double prevDataX = dataSeries.getX(firstIndex);
				double prevDataY = dataSeries.getY(firstIndex);
				// One Line2D is reused for every segment; only the start point is set here.
				Line2D line = new Line2D.Double(getDrawXForDataSeriesX(prevDataX), getDrawYForDataSeriesY(prevDataY), 0.0, 0.0);
				boolean oddStep = true;
				// The step must be positive. When firstIndex + step > lastIndex, no segment is
				// drawn.
				for (int x = firstIndex + step; x <= lastIndex; x+=step) {
					double dataX = dataSeries.getX(x);
					double dataY = dataSeries.getY(x);
	
					// The newest point overwrites end 2 on odd steps and end 1 on even steps, so
					// the line always joins the previous point to the current one. For indices 0,
					// 1, 2, 3 this gives (p0,p1), (p2,p1), (p2,p3).
					if (oddStep) {
						line.setLine(line.getX1(), line.getY1(), getDrawXForDataSeriesX(dataX), getDrawYForDataSeriesY(dataY));
					}
					else {
						line.setLine(getDrawXForDataSeriesX(dataX), getDrawYForDataSeriesY(dataY), line.getX2(), line.getY2());
					}
	
					double maxY = verRange.getMax();
					double minY = verRange.getMin();
					// Segments whose two ends both lie past the same range edge in draw
					// coordinates are skipped. Segments crossing the range are drawn and trimmed
					// by the clip.
					boolean allBelowMaxY = line.getY1() < getDrawYForDataSeriesY(maxY) && line.getY2() < getDrawYForDataSeriesY(maxY);
					boolean allAboveMinY = line.getY1() > getDrawYForDataSeriesY(minY) && line.getY2() > getDrawYForDataSeriesY(minY);
					if (!allBelowMaxY && !allAboveMinY  && !hasNaNs(line)) {
						aGraphics.draw(line);
					}
	
					oddStep = !oddStep;
				}
			}
			else {
				double prevDataX = dataSeries.getX(firstIndex);
				double prevDataY = dataSeries.getY(firstIndex);
				Line2D line = new Line2D.Double(getDrawXForDataSeriesX(prevDataX), getDrawYForDataSeriesY(prevDataY), 0.0, 0.0);
				boolean oddStep = true;
				for (int x = firstIndex + step; x <= lastIndex; x+=step) {
					double dataX = dataSeries.getX(x);
					double dataY = dataSeries.getY(x);
	
					if (oddStep) {
						line.setLine(line.getX1(), line.getY1(), getDrawXForDataSeriesX(dataX), getDrawYForDataSeriesY(dataY));
					}
					else {
						line.setLine(getDrawXForDataSeriesX(dataX), getDrawYForDataSeriesY(dataY), line.getX2(), line.getY2());
					}
					if (!hasNaNs(line)) {
						aGraphics.draw(line);
					}
					oddStep = !oddStep;
				}
			}
		}
	}

	/**
	 * A NaN in either point leaves a gap: both segments touching that data point are skipped.
	 */
	private boolean hasNaNs(Line2D line) {
		return Double.isNaN(line.getX1()) || Double.isNaN(line.getY1()) || Double.isNaN(line.getX2()) || Double.isNaN(line.getY2());
	}

}
