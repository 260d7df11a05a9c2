/*
 * Draws optional reference lines over a plot: a vertical x = 0 line, a horizontal y = 0 line and a
 * diagonal x = y line. Its single child node reads the side panel model on every draw. It takes
 * the origin and unit step from the frame's first two axes and caches them in fields. It then maps
 * data values to drawing coordinates through the four protected conversion methods, which depend
 * on those cached values. Drawing is clipped to the node's area, and the previous clip is restored
 * afterwards.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public class DefaultPlotOverlayNode extends RootDrawingNode {
    /**
     * These shapes are reused on every draw instead of being allocated each time, so they only
     * ever hold the coordinates of the last draw.
     */
    private final Rectangle2D clipRect = new Rectangle2D.Double();
    private final Line2D xyLine = new Line2D.Double();
    private final Line2D x0Line = new Line2D.Double();
    private final Line2D y0Line = new Line2D.Double();
    private double originX;
    private double originY;
    private double stepSizeX;
    private double stepSizeY;
    /**
     * The draw overwrites these derived values from the axes before the conversion methods read
     * them, so those methods give axis-based results only after a draw has set them.
     */
    private double originXscaleX = originX * scaleX;
    private double originYscaleY = originY * scaleY;
    private double stepSizeXscaleX = stepSizeX * scaleX;
    private double stepSizeYscaleY = stepSizeY * scaleY;

    public DefaultPlotOverlayNode( final AbstractPlotFrameNode frameNode, final DefaultPlotSidePanelModel model ) {
        addChild(new ChildDrawingNode() {
            @Override
            protected DrawingResult internalDraw( Graphics2D g, boolean normalDrawing, DrawingLayer newLayer, double leftEdgeX, double rightEdgeX, double topEdgeY, double bottomEdgeY) {
                // NONE suppresses every line, even when one of the line flags below is set.
                if(model.getLineType() == LineType.NONE) {
                    return DrawingResult.NORMAL;
                }
                if(model.isDrawXEqualsYLine() || model.isDrawXEqualsZeroLine() || model.isDrawYEqualsZeroLine()) {
                    Shape oldClip = g.getClip();
                    // The clip keeps the lines inside the node's scaleX by scaleY area.
                    clipRect.setRect(0.5, 0.5, scaleX - 0.5, scaleY - 0.5);
                    g.clip(clipRect);
                    g.setColor(model.getLineColor());
                    g.setStroke(model.getLineType().createStroke(model.getLineWidth()));
                    AxisNode[] axes = frameNode.getAxes();
                    // axes[0] is taken as the horizontal axis, and its zero tick position is a
                    // fraction of the width: scaleX 400, zero tick 0.25 and offset 10 give 110.
                    originXscaleX = scaleX * axes[0].getZeroTickPosition() + axes[0].getFullOffsetX();
                    // The fraction is flipped because drawing y grows downward: scaleY 200, zero
                    // tick 0.25 and offset 0 give 150.
                    originYscaleY = scaleY * (1.0 - axes[1].getZeroTickPosition()) + axes[1].getFullOffsetY();
                    stepSizeX = axes[0].getUnitStepSize();
                    stepSizeY = axes[1].getUnitStepSize();
                    // These must be set before the conversion calls below. With origin 110 and a
                    // scaled step of 20, data x 3 maps to 170.
                    stepSizeXscaleX = stepSizeX * scaleX;
                    stepSizeYscaleY = stepSizeY * scaleY;
                    if(model.isDrawXEqualsZeroLine()) {
                        x0Line.setLine(originXscaleX, 0, originXscaleX, scaleY);
                        g.draw(x0Line);
                    }
                    if(model.isDrawYEqualsZeroLine()) {
                        y0Line.setLine(0, originYscaleY, scaleX, originYscaleY);
                        g.draw(y0Line);
                    }
                    if(model.isDrawXEqualsYLine()) {
                        // the x = y line spans only the data range covered by both axes
                        double startPlotX = Math.max(reverseDataSeriesXForDrawX(axes[0].getPosition(0)), reverseDataSeriesYForDrawY(axes[1].getPosition(1)));
                        double startDrawX = getDrawXForDataSeriesX(startPlotX);
                        double startDrawY = getDrawYForDataSeriesY(startPlotX);
                        // The first and last ticks of each axis are converted back to data values.
                        // With x ticks spanning 0 to 10 and y ticks spanning 2 to 8, the line runs
                        // from (2,2) to (8,8).
                        double stopPlotX = Math.min(reverseDataSeriesXForDrawX(axes[0].getPosition(axes[0].getTickCount() - 1)), reverseDataSeriesYForDrawY(axes[1].getPosition(axes[1].getTickCount() - 1)));
                        double stopDrawX = getDrawXForDataSeriesX(stopPlotX);
                        double stopDrawY = getDrawYForDataSeriesY(stopPlotX);
                        xyLine.setLine(startDrawX, startDrawY, stopDrawX, stopDrawY);
                        g.draw(xyLine);
                    }
                    // Restoring the clip keeps later drawing on the same Graphics2D from being cut
                    // to this node's area.
                    g.setClip(oldClip);
                }
                return DrawingResult.NORMAL;
            }
        });
    }

    public void redraw() {
        setSize(0, scaleX, 0, scaleY);
    }

    /**
     * This is the inverse of reverseDataSeriesXForDrawX: draw x equals origin plus data times
     * scaled step.
     */
    protected double getDrawXForDataSeriesX( double dataX ) {
        return originXscaleX + dataX * stepSizeXscaleX;
    }

    protected double getDrawYForDataSeriesY( double dataY ) {
        // The value is subtracted because data y grows upward while drawing y grows downward.
        return originYscaleY - dataY * stepSizeYscaleY;
    }

    protected double reverseDataSeriesXForDrawX( double drawX ) {
        return (drawX - originXscaleX) / stepSizeXscaleX;
    }

    protected double reverseDataSeriesYForDrawY( double drawY ) {
        return (originYscaleY - drawY) / stepSizeYscaleY;
    }

    @Override
    protected void setSize() {
        setSize(0, scaleX, 0, scaleY);
    }
}
