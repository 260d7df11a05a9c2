/*
 * Draws up to three optional reference lines over a plot frame: x = 0, y = 0 and x = y. A single
 * child node does the drawing, and it reads the frame's axes each time it draws. It stores the
 * origin and pixels-per-unit values in the mapping fields, and the four conversion methods read
 * them. Those conversions therefore give current results only after a draw has set the fields.
 * Both redraw and setSize size the node to 0..scaleX by 0..scaleY.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public class DefaultPlotOverlayNode extends RootDrawingNode {

	private final Rectangle2D clipRect = new Rectangle2D.Double();
	private final Line2D xyLine = new Line2D.Double();
	private final Line2D x0Line = new Line2D.Double();
	private final Line2D y0Line = new Line2D.Double();

	private double originX;
	private double originY;

	private double stepSizeX;
	private double stepSizeY;


	private double originXscaleX = originX * scaleX;
	private double originYscaleY = originY * scaleY;
	private double stepSizeXscaleX = stepSizeX * scaleX;
	private double stepSizeYscaleY = stepSizeY * scaleY;

	public DefaultPlotOverlayNode(final AbstractPlotFrameNode frameNode, final PlotSettings plotSettings) {
		addChild(new ChildDrawingNode() {

			@Override
			protected DrawingResult internalDraw(Graphics2D g, boolean isClipping, DrawingLayer layer, double clipX, double clipY, double clipWidth, double clipHeight) {
				// A NONE line type, or having none of the three lines enabled, returns before the
				// graphics state is touched.
				if (plotSettings.getLineType() == LineType.NONE) {
					return DrawingResult.NORMAL;
				}
				else if (!(plotSettings.isDrawXEqualsYLine() || plotSettings.isDrawXEqualsZeroLine() || plotSettings.isDrawYEqualsZeroLine())) {
					return DrawingResult.NORMAL;
				}
				else {
					// The caller's clip is saved so it can be restored before returning; otherwise
					// later drawing would stay limited to the plot rectangle.
					Shape clip = g.getClip();
					// The clip spans from 0.5 up to scaleX and scaleY, which keeps the lines
					// inside the frame.
					clipRect.setRect(0.5, 0.5, scaleX - 0.5, scaleY - 0.5);
					g.clip(clipRect);
					g.setColor(plotSettings.getLineColor());
					g.setStroke(plotSettings.getLineType().createStroke(plotSettings.getLineWidth()));
					AxisNode[] axes = frameNode.getAxes();
					// The zero tick position is a fraction of the axis length. For example, scaleX
					// 400, zero tick 0.25 and offset 10 give 110. The y value uses 1 minus the
					// fraction because draw y grows downward.
					originXscaleX = (scaleX * axes[0].getZeroTickPosition()) + axes[0].getFullOffsetX();
					originYscaleY = (scaleY * (1 - axes[1].getZeroTickPosition())) + axes[1].getFullOffsetY();
					// The unit step is the axis fraction per data unit, so multiplying by the
					// scale gives pixels per unit; for example, 0.1 times 400 is 40.
					stepSizeX = axes[0].getUnitStepSize();
					stepSizeY = axes[1].getUnitStepSize();
					stepSizeXscaleX = stepSizeX * scaleX;
					stepSizeYscaleY = stepSizeY * scaleY;
					if (plotSettings.isDrawXEqualsZeroLine()) {
						x0Line.setLine(originXscaleX, 0, originXscaleX, scaleY);
						g.draw(x0Line);
					}
					if (plotSettings.isDrawYEqualsZeroLine()) {
						y0Line.setLine(0, originYscaleY, scaleX, originYscaleY);
						g.draw(y0Line);
					}
					if (plotSettings.isDrawXEqualsYLine()) {
						// The x = y segment runs from the larger of the two axes' lower data
						// bounds to the smaller of their upper bounds, each read back from tick
						// positions, so it lies within both ranges.
						double minXY = Math.max(
								DefaultPlotOverlayNode.this.reverseDataSeriesXForDrawX(axes[0].getPosition(0)),
								DefaultPlotOverlayNode.this.reverseDataSeriesYForDrawY(axes[1].getPosition(1)));
						double minXXScaleX = DefaultPlotOverlayNode.this.getDrawXForDataSeriesX(minXY);
						double minXYScaleY = DefaultPlotOverlayNode.this.getDrawYForDataSeriesY(minXY);
						double maxXY = Math.min(
								DefaultPlotOverlayNode.this.reverseDataSeriesXForDrawX(axes[0].getPosition(axes[0].getTickCount() - 1)),
								DefaultPlotOverlayNode.this.reverseDataSeriesYForDrawY(axes[1].getPosition(axes[1].getTickCount() - 1)));
						double maxXXScaleX = DefaultPlotOverlayNode.this.getDrawXForDataSeriesX(maxXY);
						double maxXYScaleY = DefaultPlotOverlayNode.this.getDrawYForDataSeriesY(maxXY);
						xyLine.setLine(minXXScaleX, minXYScaleY, maxXXScaleX, maxXYScaleY);
						g.draw(xyLine);
					}
					g.setClip(clip);
					return DrawingResult.NORMAL;
				}
			}
		});
	}

	public void redraw() {
		setSize(0, scaleX, 0, scaleY);
	}

	/**
	 * For example, with origin 110 and 40 pixels per unit, x = 2 maps to 190.
	 */
	protected double getDrawXForDataSeriesX(double x) {
		return originXscaleX + (x * stepSizeXscaleX);
	}

	/**
	 * The subtraction flips the direction: with origin 225 and 30 pixels per unit, y = 2 maps to
	 * 165.
	 */
	protected double getDrawYForDataSeriesY(double y) {
		return originYscaleY - (y * stepSizeYscaleY);
	}

	/**
	 * This inverts the x mapping, so 190 returns 2. A zero step gives an infinite or NaN value,
	 * because double division does not throw.
	 */
	protected double reverseDataSeriesXForDrawX(double xScaleX) {
		return (xScaleX - originXscaleX) / stepSizeXscaleX;
	}

	protected double reverseDataSeriesYForDrawY(double yScaleY) {
		return (originYscaleY - yScaleY) / stepSizeYscaleY;
	}

	@Override
	protected void setSize() {
		setSize(0, scaleX, 0, scaleY);
	}
}
