/*
 * Draws, over a plot, the x = 0, y = 0 and x = y reference lines that the plot settings enable, in
 * the plot's line colour, type and width. The constructor adds a single child node. Its draw reads
 * the axes from the frame node, recomputes the pixel origin and the pixel length of one unit on
 * each axis, and stores them in fields. The four conversion methods read those fields, so their
 * results match only the most recent such draw. Drawing is clipped to the scaled plot area and the
 * previous clip is restored afterwards. redraw and setSize both size the node to that area.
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

/**
 * Draws the x = 0, y = 0 and x = y lines of a plot, as chosen in the plot settings.
 */
public class DefaultPlotOverlayNode extends RootDrawingNode {
    private final Rectangle2D clipRect = new Rectangle2D.Double();
    private final Line2D xyLine = new Line2D.Double();
    private final Line2D x0Line = new Line2D.Double();
    private final Line2D y0Line = new Line2D.Double();
    private double originX;
    private double originY;
    private double stepSizeX;
    private double stepSizeY;
    /**
     * These start from zero-valued origin and step fields and are overwritten at the start of each
     * draw that reaches the line code, before any line uses them.
     */
    private double originXscaleX = originX * scaleX;
    private double originYscaleY = originY * scaleY;
    private double stepSizeXscaleX = stepSizeX * scaleX;
    private double stepSizeYscaleY = stepSizeY * scaleY;

    public DefaultPlotOverlayNode(final AbstractPlotFrameNode frameNode, final PlotSettings plotSettings) {
        addChild(new ChildDrawingNode() {
            @Override
            protected DrawingResult internalDraw(Graphics2D graphics2D, boolean printOutput, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
                if (plotSettings.getLineType() == LineType.NONE) {
                    return DrawingResult.NORMAL;
                }
                if (!plotSettings.isDrawXEqualsYLine() && !plotSettings.isDrawXEqualsZeroLine() && !plotSettings.isDrawYEqualsZeroLine()) {
                    return DrawingResult.NORMAL;
                }
                // Line widths etc are in "real pixels" and 0.5 pixel shift avoids various appearances when not line is on a pixel or it is 2 or similar
                final Shape oldClip = graphics2D.getClip();
                // A width of scaleX - 0.5 starting at 0.5 puts the right edge of the clip at
                // scaleX, and the bottom edge at scaleY in the same way.
                clipRect.setRect(0.5, 0.5, scaleX - 0.5, scaleY - 0.5);
                graphics2D.clip(clipRect);

                graphics2D.setColor(plotSettings.getLineColor());
                graphics2D.setStroke(plotSettings.getLineType().createStroke(plotSettings.getLineWidth()));
                AxisNode[] axes = frameNode.getAxes();

                // axes[0] serves x and axes[1] serves y. With scaleX 400, zero tick at 0.25 and no
                // offset, x = 0 lies at 100 px. The y axis uses 1 - position because screen y
                // grows downward: with scaleY 300 and zero at 0.25, it gives 225 px.
                originXscaleX = scaleX * axes[0].getZeroTickPosition() + axes[0].getFullOffsetX();
                originYscaleY = scaleY * (1 - axes[1].getZeroTickPosition()) + axes[1].getFullOffsetY();
                stepSizeX = axes[0].getUnitStepSize();
                stepSizeY = axes[1].getUnitStepSize();
                stepSizeXscaleX = stepSizeX * scaleX;
                stepSizeYscaleY = stepSizeY * scaleY;

                if (plotSettings.isDrawXEqualsZeroLine()) {
                    x0Line.setLine(originXscaleX, 0, originXscaleX, scaleY);
                    graphics2D.draw(x0Line);
                }
                if (plotSettings.isDrawYEqualsZeroLine()) {
                    y0Line.setLine(0, originYscaleY, scaleX, originYscaleY);
                    graphics2D.draw(y0Line);
                }

                if (plotSettings.isDrawXEqualsYLine()) {
                    // The start is the larger of the two axes' first-tick values and the end is
                    // the smaller of their last-tick values, so the line covers only values common
                    // to both axes. Using the same value for x and y gives the diagonal.
                    double fromDataPosition = Math.max(reverseDataSeriesXForDrawX(axes[0].getPosition(0)), reverseDataSeriesYForDrawY(axes[1].getPosition(0)));
                    final double fromX = getDrawXForDataSeriesX(fromDataPosition);
                    final double fromY = getDrawYForDataSeriesY(fromDataPosition);
                    double toDataPosition = Math.min(reverseDataSeriesXForDrawX(axes[0].getPosition(axes[0].getTickCount() - 1)), reverseDataSeriesYForDrawY(axes[1].getPosition(axes[1].getTickCount() - 1)));
                    final double toX = getDrawXForDataSeriesX(toDataPosition);
                    final double toY = getDrawYForDataSeriesY(toDataPosition);
                    xyLine.setLine(fromX, fromY, toX, toY);
                    graphics2D.draw(xyLine);
                }

                // Restoring the clip keeps later drawing on this Graphics2D from being limited to
                // the plot area.
                graphics2D.setClip(oldClip);
                return DrawingResult.NORMAL;
            }
        });
    }

    public void redraw() {
        setSize(0, scaleX, 0, scaleY);
    }

    /**
     * Just to not write this repeatedly. Nothing fancy. Value of data series is given, result is position on screen..
     */
    protected double getDrawXForDataSeriesX(double dataSeriesX) {
        // With originXscaleX 100 and stepSizeXscaleX 40, a value of 2 maps to 180 px.
        return originXscaleX + dataSeriesX * stepSizeXscaleX;
    }

    /**
     * Just to not write this repeatedly. Nothing fancy. Value of data series is given, result is position on screen..
     */
    protected double getDrawYForDataSeriesY(double dataSeriesY) {
        // Subtracted because screen y grows downward: with origin 225 and 30 px per unit, a value
        // of 2 maps to 165 px.
        return originYscaleY - dataSeriesY * stepSizeYscaleY;
    }
    
    /**
     * Inverse of getDrawXForDataSeriesX: (180 - 100) / 40 gives back 2. A zero step makes the
     * result infinite or NaN.
     */
    protected double reverseDataSeriesXForDrawX(double drawX) {
        return (drawX - originXscaleX) / stepSizeXscaleX;
    }

    protected double reverseDataSeriesYForDrawY(double drawY) {
        return (originYscaleY - drawY) / stepSizeYscaleY;
    }


    /**
     * Gives the same size as redraw: the full scaled area from the origin.
     */
    @Override
    protected void setSize() {
        setSize(0, scaleX, 0, scaleY);
    }
}
