/*
 * Turns one data series into a row of filled column rectangles and draws a dot marker at the top
 * of each column. `setAxes` and `setOrigin` must be called before `redraw` or drawing, because
 * both paths read `xAxis`, `yAxis` and `originY`. `redraw` rebuilds the rectangles as child nodes
 * and takes colour, stroke and dot style from `plotSetting` each time. `internalDraw` then paints
 * the dots on its own. Both loops cover the same indices: the integer part of the horizontal
 * range, clipped to `0` and to the series length.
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
import com.zalvevio.api.clc.graphics.function.FunctionPlotSettings;
import com.zalvevio.api.clc.graphics.function.SingleFunctionPlotSetting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * Node for representing columns on a graph.
 */
public class ColumnNode extends ChildDrawingNode implements GraphContentInterface {

    private Color columnColor;
    private Color dotColor;
    private LineWidth lineWidth = LineWidth.MEDIUM;
    private LineType lineType = LineType.LINE;
    private DotType dotType = DotType.NONE;

    private DataSeries dataSeries;

    private double originY;

    private final FunctionPlotSettings plotSettings;
    private final SingleFunctionPlotSetting plotSetting;

    private RectangleNode columnRect;
    private double columnWidth;
    private double offsetX;

    private DiscreteAxisNode xAxis;
    private AxisNode yAxis;

    /**
     * Constructor.
     *
     * @param dataSeries the data series associated with this column.
     * @param plotSettings the plot settings.
     * @param plotSetting the plot setting for this column.
     * @param columnWidth the width of the column.
     * @param columns the number of columns to plot in a group.
     * @param cindex the index of the column in the current column group.
     */
    public ColumnNode(
            DataSeries dataSeries, FunctionPlotSettings plotSettings,
            SingleFunctionPlotSetting plotSetting, double columnWidth,
            int columns, int cindex) {
        this.dataSeries = dataSeries;
        this.plotSettings = plotSettings;
        this.plotSetting = plotSetting;
        this.columnWidth = columnWidth;
        // Columns in a group sit side by side around the axis position. With 3 columns, `cindex` 0
        // gives -1.5 and `cindex` 2 gives 0.5, so the group spans 1.5 column widths on each side.
        offsetX = cindex - columns / 2d;
    }

    /**
     * {@inheritDoc}
     */
    public void redraw() {
        // Every old rectangle is dropped so that repeated redraws do not stack columns.
        removeAllChildren();
        columnColor = plotSetting.getLineColor();
        dotType = plotSetting.getDotType();
        dotColor = plotSetting.getDotColor();
        lineWidth = plotSetting.getLineWidth();
        lineType = plotSetting.getLineType();
        Stroke stroke = lineType.createStroke(lineWidth);
        AxisRange horiRange = plotSettings.getHorRange();
        int min = (int) horiRange.getMin();
        int max = (int) horiRange.getMax();
        // Half the stroke width, converted from pixels to unscaled units, so the frame stays
        // inside the column bounds. For example, a width of 2 with `scaleY` 200 gives 0.005.
        double delta = lineWidth.getWidth() / 2d;
        double scaleYDelta = delta / scaleY;
        double scaleXDelta = delta / scaleX;

        // The common bottom edge of every column: the zero tick, raised by half the stroke.
        double ypos = originY + yAxis.getZeroTickPosition() - scaleYDelta;
        // For a range of 2.7 to 8.3 and a series of length 5, `min` is 2, `max` is 8 and `i` runs
        // from 2 to 4.
        for (int i = Math.max(min, 0), iend = Math.min(max + 1, dataSeries.getLength()); i < iend; i++) {
            double xpos = xAxis.getPosition(i - min);
            double y = dataSeries.getY(i);
            // Larger values give smaller `yval`, so columns grow upward from `originY`.
            double yval = originY - (y * yAxis.getUnitStepSize());
            // A column is built only when its top lies above the bottom edge, so zero or negative
            // values produce no rectangle.
            if (yval < ypos) {
                double bottomvalue = ypos;
                // The left and right edges are pulled in by half the stroke. The top is clamped at
                // 0 so a tall column cannot rise past the top edge.
                columnRect = new RectangleNode(
                        xpos + ((offsetX) * columnWidth) + scaleXDelta,
                        xpos + ((offsetX + 1d) * columnWidth) - scaleXDelta,
                        bottomvalue, Math.max(0d, yval + scaleYDelta));
                columnRect.setFillColor(columnColor);
                columnRect.setFrameColor(columnColor);
                columnRect.setStroke(stroke);
                addChild(columnRect);
            }
        }

        repaint();
    }

    /**
     * {@inheritDoc}
     */
    public void setOrigin(double originX, double originY) {
        // Only the vertical origin is kept; horizontal placement comes from the x axis positions.
        this.originY = originY;
    }

    /**
     * {@inheritDoc}
     */
    public void setAxes(AxisNode xAxis, AxisNode yAxis) {
        // The x axis must be a `DiscreteAxisNode`, or this cast throws.
        this.xAxis = (DiscreteAxisNode) xAxis;
        this.yAxis = yAxis;
    }

    @Override
    protected DrawingResult internalDraw(
            Graphics2D g, boolean buffered, DrawingLayer layer,
            double clipX1, double clipX2, double clipY1, double clipY2) {
        // The transform is saved once so that each dot's translation can be undone.
        AffineTransform at = g.getTransform();

        g.setColor(dotColor);
        AxisRange horiRange = plotSettings.getHorRange();
        int min = (int) horiRange.getMin();
        int max = (int) horiRange.getMax();

        for (int i = Math.max(min, 0), iend = Math.min(max + 1, dataSeries.getLength()); i < iend; i++) {
            double xpos = xAxis.getPosition(i - min);
            // The dot sits at the column centre (offset + 0.5 widths), converted to pixels. For
            // example, an offset of -1.5 puts it 1 column width left of `xpos`.
            double xval = (xpos + ((offsetX + 0.5d) * columnWidth)) * scaleX;
            double y = dataSeries.getY(i);
            double yval = originY - (y * yAxis.getUnitStepSize());
            yval *= scaleY;
            // Dots are skipped only when they fall above the top edge. Values below zero still get
            // a dot even though they have no column.
            if (0 <= yval) {
                g.translate(xval, yval);
                dotType.draw(g);
                g.setTransform(at);
            }
        }

        return DrawingResult.NORMAL;
    }
}
